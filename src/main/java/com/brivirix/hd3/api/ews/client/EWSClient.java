/*
 * Executes EWS requests for one account or mailbox by handing a shared, cached ExchangeService to
 * each request's task and turning the task result into a connection response. The constructor
 * reads every setting from the Properties, gets the service from EWSServiceManager under a key
 * built from the mailbox or account id, then sets proxy, user agent, credentials, URL and timeout
 * on it in that order. For OAuth it may first refresh the token through NetworkManager and then
 * writes a Bearer header. After a successful server-login task, execute can swap in a clone for a
 * newly detected Exchange version, both in the shared cache and in this client.
 */
package com.brivirix.hd3.api.ews.client;

import android.text.TextUtils;
import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSUtils;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.EWSTaskServerLogin;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.CommandExecutor;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.http.NxHttpParams;
import com.brivirix.hd3.domain.http.NxStatusLine;
import com.brivirix.hd3.domain.manager.LicenseManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.oauth.TokenData;
import com.brivirix.hd3.domain.platform.cypher.SecureString;
import com.brivirix.hd3.domain.platform.cypher.SecureStringKt;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.CertificateException;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import kotlin.Pair;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;

import org.xml.sax.InputSource;

import so.rework.app.desktop.BuildConfig;

public class EWSClient implements CommandExecutor {

    static final String TAG = "EWSClient";

    /**
     * Wraps the process-wide cache; clients built with the same key work on the same service
     * instance.
     */
    private final EWSServiceManager mManager;
    // EWS Service
    private NxExchangeService mExchangeService;
    /**
     * Requested version as found in the constructor; execute compares login-detected versions
     * against it.
     */
    private ExchangeVersion mVersion;
    /**
     * Cache key from getUniqueKey, used again when execute replaces the cached service.
     */
    private String mUniqueKey;
    private Properties mProperties;

    /**
     * OAuth token values; the constructor may replace both with refreshed ones, and the second
     * becomes the Bearer header value.
     */
    private SecureString mAuthExtra1;
    private SecureString mAuthExtra2;

    /**
     * @param networkManager application network manager.
     * @param licenseManager
     * @param properties
     */
    public EWSClient(
            NetworkManager networkManager,
            LicenseManager licenseManager,
            CertificateKeyRepository certificateKeyRepository,
            Properties properties) throws EWSClientException {
        LogTimber.tag(TAG).v("EWSClient() constructor");
        mProperties = properties;
        mManager = new EWSServiceManager(certificateKeyRepository);

        // initialize EWS with configuration properties
        String url = mProperties.getProperty("NxEWSUrl");
        String serverBuildNumber = mProperties.getProperty("NxEWSServerBuildNumber");
        String authScheme = mProperties.getProperty("NxEWSAuthScheme");
        String userName = mProperties.getProperty("NxEWSLoginId");
        boolean isOAuth = "Bearer".equals(authScheme);
        mAuthExtra1 = SecureStringKt.toSecureString(mProperties.getProperty("NxEWSAuthExtra1"));
        mAuthExtra2 = SecureStringKt.toSecureString(mProperties.getProperty("NxEWSAuthExtra2"));
        String accountId = mProperties.getProperty("NxEWSAccountId");
        String mailboxId = mProperties.getProperty("NxEWSMailboxId");
        String trustAll = mProperties.getProperty("NxTrustAll");
        String userAgent = mProperties.getProperty("NxUserAgent");
        String proxyPort = mProperties.getProperty("NxEWSProxyHostPort");
        String proxyHost = mProperties.getProperty("NxEWSProxyHostUrl");
        // Only the exact value "T" forces a refresh; the default "F" and anything else do not.
        boolean forceRefreshToken = mProperties.getProperty("NxEwsForceRefreshToken", "F").equals("T");
        String clientCertAlias = mProperties.getProperty("NxEWSClientCertAlias");
        boolean isTrustAll = false;

        // Only a case-insensitive "true" enables trust-all; a missing or other value leaves it
        // off.
        if (!TextUtils.isEmpty(trustAll) && "true".equalsIgnoreCase(trustAll)) {
            isTrustAll = true;
        }

        mUniqueKey = getUniqueKey(accountId, mailboxId);

        // May return an existing service for this key, rebuilt if the version from the build
        // number, the trust-all flag or the certificate alias changed; a certificate failure is
        // wrapped in EWSClientException with code 65689.
        try {
            mExchangeService = mManager.getOrCreate(mUniqueKey, isTrustAll, clientCertAlias, serverBuildNumber);
        } catch (CertificateException e) {
            throw new EWSClientException(e, 65689);
        }

        // Both host and port are needed to set a proxy; otherwise any proxy on the shared service
        // is cleared. A non-numeric port makes Integer.parseInt throw out of the constructor.
        if (TextUtils.isEmpty(proxyPort) || TextUtils.isEmpty(proxyHost)) {
            mExchangeService.setWebProxy(null);
        } else {
            mExchangeService.setWebProxy(new WebProxy(proxyHost, Integer.parseInt(proxyPort)));
        }

        // Read after getOrCreate, since the cached service may just have been created or rebuilt
        // with another version.
        mVersion = mExchangeService.getRequestedServerVersion();
        String hostAuthIdStr = mProperties.getProperty("NxEWSHostAuthId");
        LogTimber.tag(TAG).v("Info(hostAuthId:%s): [%s:%s:%s][%s:%s:%s] %s, %s", hostAuthIdStr, accountId, mailboxId, userName,
                mExchangeService, serverBuildNumber, mVersion.toString(), url, clientCertAlias);

        mExchangeService.setCustomUserAgent(userAgent);
        mExchangeService.setUseDefaultCredentials(false);
        if (isOAuth) {

            // Without a connection the stored token values are used unchanged.
            if (networkManager.getNetworkConnected()) {
                // 토큰을 갱신한다.
                String hostAuthId = mProperties.getProperty("NxEWSHostAuthId");
                // hostAuthId and accountId must be numeric strings, as Long.parseLong throws
                // otherwise; a null result keeps the old tokens.
                Pair<SecureString, SecureString> result = networkManager.getTokenUpdate(mAuthExtra1, mAuthExtra2,
                        Long.parseLong(hostAuthId), Long.parseLong(accountId), userName, TokenData.OAuth.INSTANCE, forceRefreshToken);
                if (result != null) {
                    LogTimber.tag(TAG).v("[%s] token updated", userName);
                    mAuthExtra1 = result.getFirst();
                    mAuthExtra2 = result.getSecond();
                }
            }

            // OAuth uses the user name with an empty password; that empty password is what
            // EWSUtils.getExchangeServiceClone checks to decide whether to copy this Authorization
            // header into a clone.
            WebCredentials credentials = buildCredentials(userName, "");
            mExchangeService.setCredentials(credentials);
            mExchangeService.getHttpHeaders().put("Authorization", "Bearer " + mAuthExtra2);
        } else {
            String password = mProperties.getProperty("NxEWSPassword");
            WebCredentials credentials = buildCredentials(userName, password);
            mExchangeService.setCredentials(credentials);
        }

        // url must be a valid URI string, since URI.create throws otherwise.
        URI uri = URI.create(url);

        // Drop the default ports 443 and 80 from the URL.
        if (uri.getPort() == 443 || uri.getPort() == 80) {
            // Rebuilding with port -1 removes only the port, keeping scheme, user info, host,
            // path, query and fragment; if that fails the original URI, port included, is used.
            try {
                uri = new URI(uri.getScheme(), uri.getUserInfo(),
                        uri.getHost(), -1, uri.getPath(),
                        uri.getQuery(), uri.getFragment());
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        mExchangeService.setUrl(uri);
        mExchangeService.setTimeout(100000);
    }

    @Override
    public NxConnectionResponseBase execute(NxCommonRequest request, int timeout, NxHttpParams optionalParams) {
        LogTimber.tag(TAG).v("execute()");
        EWSRequest ewsRequest = (EWSRequest) request;

        // set a ews service to EWS task.
        EWSTask task = ewsRequest.getTask();
        task.setExchangeService(mExchangeService);

        // Trace logging is switched on only in debug builds, with a new listener installed on
        // every call.
        if (BuildConfig.DEBUG) {
            enableEWSLog(mExchangeService, true);
        }

        // run task
        task.run();

        // Error code 0 maps to status 200 and any other code to 900 "NG"; the task result is
        // passed through in the EWSResponse either way.
        EWSTaskResult result = task.getResult();
        int errorCode = result.getErrorCode();
        NxStatusLine statusLine;

        // check base response.
        // 0 is NoError
        if (errorCode == 0) {
            statusLine = new NxStatusLine(200, "OK");
            // Only a successful server-login task can change the service version.
            if (task instanceof EWSTaskServerLogin) {

                //
                // find the more supported exchange version.
                //
                EWSTaskServerLogin.ServerLoginResult loginResult = (EWSTaskServerLogin.ServerLoginResult)result;
                ExchangeVersion detectedVersion = loginResult.getExchangeVersion();

                // A null detection or the same version keeps the current service. Otherwise the
                // clone keeps subclass, credentials, OAuth header, user agent and URL, and is
                // written into the shared cache under mUniqueKey as well as into this client.
                if (detectedVersion != null && detectedVersion != mVersion) {
                    String versionNumber = loginResult.getExchangeBuildNumber();
                    // make sure a clone exchange service.
                    // replace it
                    NxExchangeService service = EWSUtils.getExchangeServiceClone(mExchangeService, detectedVersion);
                    mManager.replace(mUniqueKey, service);

                    mExchangeService = service;
                    LogTimber.tag(TAG).i("supported server version detected. %s -> %s [%s]", mVersion.toString(),
                            detectedVersion.toString(), versionNumber);
                }
            }
        } else {
            statusLine = new NxStatusLine(900, "NG");
        }

        // The base response carries only a status line; callers read the outcome from the task
        // result inside EWSResponse.
        NxConnectionResponseBase responseBase = new NxConnectionResponseBase(null, statusLine);
        return new EWSResponse(null, responseBase, result);
    }

    @Override
    public void abort(NxCommonRequest request) {
        // Only logs; a running task is not interrupted.
        LogTimber.tag(TAG).v( "abort()");
    }

    @Override
    public String getRedirectLocation() {
        LogTimber.tag(TAG).v( "abort(). Not supported ");
        return null;
    }

    /**
     * Mailbox id takes precedence: mailbox "7" gives "M7", and with no mailbox id account "3"
     * gives "A3", so account and mailbox keys never collide.
     */
    private String getUniqueKey(String accountId, String mailboxId) {
        String key;
        if (TextUtils.isEmpty(mailboxId)) {
            key = "A" + accountId;
        } else {
            key = "M" + mailboxId;
        }
        return key;
    }

    /**
     * Re-serialises XML through an identity transformer with two-space indentation; on any parse
     * or transform error the input is returned unchanged, so non-XML trace text is still logged.
     */
    public String format(String xml) {
        try {
            final javax.xml.transform.Transformer serializer = SAXTransformerFactory
                    .newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer
                    .setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            final InputSource src = new InputSource(new ByteArrayInputStream(xml.getBytes()));
            final Source source = new SAXSource(src);
            final StreamResult res = new StreamResult(new ByteArrayOutputStream());
            serializer.transform(source, res);

            return new String(
                    ((ByteArrayOutputStream) res.getOutputStream()).toByteArray());
        } catch (final Exception e) {
            return xml;
        }
    }

    /**
     * Turns SOAP trace logging on or off; traced XML is pretty-printed to the log.
     *
     * @param service
     */
    private void enableEWSLog(ExchangeService service, boolean enable) {
        if (enable) {
            service.setTraceEnabled(true);
            service.setTraceListener(new ITraceListener() {

                @Override
                public void trace(String traceType, String traceMessage) {
                    // Header traces are skipped; for the rest, lines starting with <Trace or
                    // </Trace are dropped so only the inner XML is pretty-printed, then logged
                    // line by line between separator lines under the EWSLOG tag.
                    if (traceType.contains("Headers")) {
                        return;
                    }
                    Log.i("EWSLOG", "-------- -------- -------- -------- -------- -------- -------- -------- -------- -------- ");
                    Log.i("EWSLOG", traceType);
                    BufferedReader reader = new BufferedReader(new StringReader(traceMessage));
                    StringBuilder builder = new StringBuilder();
                    String stringLine;
                    try {
                        while ((stringLine = reader.readLine()) != null) {
                            if (stringLine.startsWith("<Trace") || stringLine.startsWith("</Trace")) {
                                continue;
                            }
                            builder.append(stringLine);
                            builder.append('\n');
                        }

                        String prettyString = format(builder.toString());
                        reader = new BufferedReader(new StringReader(prettyString));
                        while ((stringLine = reader.readLine()) != null) {
                            Log.i("EWSLOG", stringLine);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.i("EWSLOG", "-------- -------- -------- -------- -------- -------- -------- -------- -------- -------- ");
                }
            });
        } else {
            service.setTraceEnabled(false);
        }
    }

    /**
     * Splits at the first backslash: "CORP\alice" gives user "alice" and domain "CORP", and
     * "a\b\c" gives domain "a" and user "b\c". Without a backslash the whole name is the user; an
     * empty or null name only logs a warning and is passed on as is.
     */
    private WebCredentials buildCredentials(final String domainUsername, final String password) {
        WebCredentials credentials = null;
        if (TextUtils.isEmpty(domainUsername)) {
            LogTimber.tag(TAG).w("username is null or empty");
            credentials = new WebCredentials(domainUsername, password);
        } else {
            String[] tmp = domainUsername.split("\\\\", 2);
            if (tmp != null && tmp.length == 2) {
                credentials = new WebCredentials(tmp[1], password, tmp[0]);
            } else {
                credentials = new WebCredentials(domainUsername, password);
            }
        }

        return credentials;
    }
}
