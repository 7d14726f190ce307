/*
 * Logs in to an EWS service with a SERVICE_LOGIN command and captures the server's build number.
 * makeupEWSCommand creates an EWSTaskServerLogin for the email and writes the endpoint URL,
 * trust-all flag, user agent and client certificate alias into the given Properties before
 * wrapping the task in an EWSCommandGeneral. handleResponse passes the task result to
 * parseElement, which expects a ServerLoginResult and stores its error message and build number
 * for the getters. Both stored values stay null until a response is parsed.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.EWSTaskServerLogin;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.Properties;

public class EWSJobServiceLogin extends EWSJob {

    private final String mEmail;
    private final String mUrl;
    private final boolean mIsUseTrustAll;
    private final String mUserAgent;
    private final String mClientAlias;
    private String errorDetails;
    private String exchangeBuildNumber;

    private static final String TAG = "EwsJobServiceLogin";

    public EWSJobServiceLogin(final Context context, final CommandNotifier handler, final DomainFactory factory, final String email, final String url, final boolean trustAll, String userAgent, String clientAlias) {
        super(context, handler, factory);
        this.mUrl = url;
        this.mEmail = email;
        this.mIsUseTrustAll = trustAll;
        this.mUserAgent = userAgent;
        this.mClientAlias = clientAlias;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(final EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        // The cast assumes the result came from the EWSTaskServerLogin built in makeupEWSCommand;
        // any other result type throws ClassCastException here.
        EWSTaskServerLogin.ServerLoginResult loginResult = (EWSTaskServerLogin.ServerLoginResult) result;
        int errorCode = loginResult.getErrorCode();
        errorDetails = loginResult.getException() == null ? null : loginResult.getException().getMessage();
        exchangeBuildNumber = loginResult.getExchangeBuildNumber();
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(
            Properties prop
    ) throws IllegalArgumentException,
            EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");
        EWSTaskServerLogin task = new EWSTaskServerLogin(mContext, mEmail, mDomainFactory);
        // These keys are set on the caller's Properties object itself, so the values remain in it
        // after the command is built.
        prop.setProperty("NxEWSUrl", mUrl);
        prop.setProperty("NxTrustAll", mIsUseTrustAll ? "true" : "false");
        // TextUtils.isEmpty is true for both null and "", so either one selects the user agent
        // manager's default.
        if (TextUtils.isEmpty(mUserAgent)) {
            prop.setProperty("NxUserAgent", mUserAgentManager.getDefaultUserAgent());
        } else {
            prop.setProperty("NxUserAgent", mUserAgent);
        }

        // The alias key is written in both branches, as an empty string when no alias is given, so
        // a value left from an earlier call in a reused Properties object is overwritten.
        if (!TextUtils.isEmpty(mClientAlias)) {
            prop.setProperty("NxEWSClientCertAlias", mClientAlias);
        } else {
            prop.setProperty("NxEWSClientCertAlias", "");
        }

        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.SERVICE_LOGIN);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }

    /**
     * Null until a login response has been parsed; after that, whatever the login result reported.
     */
    public String getExchangeBuildNumber() {
        return exchangeBuildNumber;
    }
}
