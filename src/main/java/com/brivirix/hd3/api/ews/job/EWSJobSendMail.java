/*
 * Sends a prepared RFC 822 message file for an account as an EWS job. makeupEWSCommand wraps an
 * EWSSendMessage task for that account and file in an EWSCommandGeneral tagged
 * SEND_RESPONSE_MESSAGE. When the response arrives, handleResponse passes its task result to
 * parseElement, which returns the result's error code and keeps the exception message for
 * getErrorDetails. errorDetails is the only mutable state, so it reflects the most recent parse.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSSendMessage;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.util.Properties;

public class EWSJobSendMail extends EWSJob {

    private static final String TAG = "EWSJobSendMail";
    /**
     * The message file is held by reference and handed to the task as is; this class neither reads
     * nor closes it.
     */
    private final IFile rfc822out;
    private final AccountEntity account;
    /**
     * Null until parseElement runs, and reset to null when a later result carries no exception.
     */
    private String errorDetails;

    public EWSJobSendMail(Context context, CommandNotifier handler, DomainFactory factory, AccountEntity account, IFile rfc822) {
        super(context, handler, factory);
        this.account = account;
        this.rfc822out = rfc822;
    }

    @Override
    int parseElement(final EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        int errorCode = result.getErrorCode();
        // Only the exception's message is kept, not the exception itself, so callers get text but
        // neither its type nor its stack.
        errorDetails = result.getException() == null ? null : result.getException().getMessage();
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(
            Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException
    {
        EWSSendMessage task = new EWSSendMessage(mContext, mDomainFactory, account, this.rfc822out);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.SEND_RESPONSE_MESSAGE);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }

    @Override
    public String getErrorDetails() {
        // Returns null both before any response and after a result without an exception.
        return errorDetails;
    }
}
