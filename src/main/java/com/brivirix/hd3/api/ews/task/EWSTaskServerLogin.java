/*
 * Checks whether an Exchange service configuration can log in by binding the Calendar folder, and
 * records the server version and build number on success. The service handed to the task is
 * replaced by a clone requested for Exchange 2010 with a 40-second timeout. run validates once. If
 * that fails and the URL names port 443 explicitly, it retries once with the port removed. The
 * code, exception, version and build number end up in a ServerLoginResult.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSUtils;
import com.brivirix.hd3.domain.DomainFactory;

import java.net.URI;

import microsoft.exchange.webservices.data.core.ExchangeServerInfo;
import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.property.complex.FolderId;

public class EWSTaskServerLogin extends EWSTask {

    private static final String TAG = "EWSTaskServerLogin";
    private final String email;
    private final static String ANY_NAME = "abcdefg";
    private ServerLoginResult taskResult = new ServerLoginResult();

    public EWSTaskServerLogin(final Context context,
                              String email, DomainFactory factory) {
        super(context, factory);
        this.email = email;
    }

    /**
     * Overrides the base setter so the task works on the service returned by
     * EWSUtils.getExchangeServiceClone, which is the object run later changes with setUrl. The
     * timeout is 40 * 1000 = 40000 milliseconds.
     */
    @Override
    public void setExchangeService(ExchangeService service) {
        final ExchangeService clone = EWSUtils.getExchangeServiceClone(service, ExchangeVersion.Exchange2010);
        clone.setTimeout(40 * 1000);
        this.service = clone;
    }

    /**
     * Immutable carrier for the outcome of one validate call, letting run keep either the first
     * outcome or the retried one.
     */
    static class InnerData {
        private final ExchangeVersion version;
        private final String versionNumber;
        private final int resultCode;
        private final Exception exception;

        public InnerData(ExchangeVersion version, String versionNumber, int resultCode, Exception exception) {
            this.version = version;
            this.versionNumber = versionNumber;
            this.resultCode = resultCode;
            this.exception = exception;
        }
    }

    /**
     * Binding the Calendar folder is the login check, and asking only for IdOnly keeps the
     * response small. resultCode becomes 0 right after the bind but is reset to 65632 if reading
     * or parsing the server info throws afterwards, so success also requires the version data to
     * be read.
     */
    private InnerData validate() {
        ExchangeVersion exchangeVersion = null;
        String exchangeBuildNumber = null;
        int resultCode = 65632;
        Exception exception = null;

        try {
            FolderId folder = new FolderId(WellKnownFolderName.Calendar);
            CalendarFolder.bind(service, folder, PropertySet.IdOnly);

            resultCode = 0;

            ExchangeServerInfo info = service.getServerInfo();
            exchangeVersion = EWSUtils.getExchangeVersion(info);
            exchangeBuildNumber = EWSUtils.getVersionNumber(info);
            if (info != null) {
                LogTimber.tag(TAG).v("ExchangeServerInfo: %s [%s]", info.toString(), info.getVersionString());
            }

        } catch (Exception e) {
            e.printStackTrace();
            resultCode = 65632;
            exception = e;
            LogTimber.tag(TAG).v("run() failed.");
        }
        return new InnerData(exchangeVersion, exchangeBuildNumber, resultCode, exception);
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");

        InnerData result = validate();
        if (result.resultCode != 0) {
            URI serviceUrl = service.getUrl();
            if (serviceUrl.getPort() == 443) {
                try {
                    final URI uri = new URI(serviceUrl.getScheme(), serviceUrl.getUserInfo(), serviceUrl.getHost(),
                            -1, serviceUrl.getPath(), serviceUrl.getQuery(), serviceUrl.getFragment());
                    // The URL is changed on the service before the retry and stays changed whether
                    // or not the retry succeeds. If building the URI throws, the first attempt's
                    // result is kept.
                    service.setUrl(uri);
                    result = validate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // A new result object replaces the default one, so calling getResult before run returns
        // code 65632 with no version data.
        taskResult = new ServerLoginResult(result.resultCode, result.exception);
        taskResult.setExchangeVersion(result.version);
        taskResult.setExchangeBuildNumber(result.versionNumber);
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    /**
     * Adds the server's version enum and build number to the usual code and exception; both stay
     * null when validation failed before the server info was read.
     */
    public static class ServerLoginResult implements EWSTaskResult {

        private int errorCode = 65632;

        private Exception exception = null;

        private ExchangeVersion version = null;

        private String exchangeBuildNumber = null;

        private ServerLoginResult() {
        }

        private ServerLoginResult(int errorCode, Exception e) {
            this.errorCode = errorCode;
            this.exception = e;
        }

        public void setExchangeVersion(ExchangeVersion version) {
            this.version = version;
        }

        public ExchangeVersion getExchangeVersion() {
            return this.version;
        }

        public void setExchangeBuildNumber(String exchangeBuildNumber) {
            this.exchangeBuildNumber = exchangeBuildNumber;
        }

        public String getExchangeBuildNumber() {
            return this.exchangeBuildNumber;
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public void setErrorCode(final int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public Exception getException() {
            return this.exception;
        }

        @Override
        public void setException(final Exception exception) {
            this.exception = exception;
        }
    }

}
