/*
 * Sends a response message built from an item reference, a body and three recipient maps as an EWS
 * job. The constructor stores every parameter unchanged. makeupEWSCommand passes them all to an
 * EWSTaskSendResponseMessage and wraps it in an EWSCommandGeneral tagged SEND_RESPONSE_MESSAGE.
 * handleResponse forwards the response's task result to parseElement, which returns the error code
 * and records the exception message that getErrorDetails reports.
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
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.EWSTaskSendResponseMessage;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

public class EWSJobSendResponseMessage extends EWSJob {
    private final boolean isHtmlBody;
    private final boolean isForward;
    private final String folderId;
    private final String masterItemId;
    private final String originalStart;
    private final String body;
    /**
     * The recipient maps are stored by reference, so changes a caller makes to them before the
     * command is built are seen when the task is created.
     */
    private final HashMap<String, String> toRecipients;
    private final HashMap<String, String> ccRecipients;
    private final HashMap<String, String> bccRecipients;
    /**
     * Written only by parseElement; null before a response and whenever the latest result has no
     * exception.
     */
    private String errorDetails;

    private static final String TAG = "EWSJobSendMeetingResponseMessage";

    public EWSJobSendResponseMessage(Context context, CommandNotifier handler, DomainFactory factory, String folderId, String masterItemId,
                                     String originalStart, String body, boolean isHtmlBody, boolean isForward,
                                     HashMap<String, String> toRecipients,
                                     HashMap<String, String> ccRecipients,
                                     HashMap<String, String> bccRecipients) {
        super(context, handler, factory);
        this.folderId = folderId;
        this.masterItemId = masterItemId;
        this.originalStart = originalStart;
        this.body = body;
        this.isHtmlBody = isHtmlBody;
        this.isForward = isForward;
        this.toRecipients = toRecipients;
        this.ccRecipients = ccRecipients;
        this.bccRecipients = bccRecipients;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(final EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        int errorCode = result.getErrorCode();
        // A result without an exception clears any message left by an earlier parse.
        errorDetails = result.getException() == null ? null : result.getException().getMessage();
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(
            Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException
    {
        // Argument order must match the task constructor: folderId, masterItemId, originalStart,
        // body, then the flags isHtmlBody and isForward, then to, cc and bcc; swapping the
        // adjacent booleans or the adjacent maps would still compile.
        EWSTaskSendResponseMessage task = new EWSTaskSendResponseMessage(mContext, mDomainFactory, folderId, masterItemId, originalStart, body, isHtmlBody, isForward, toRecipients, ccRecipients, bccRecipients);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.SEND_RESPONSE_MESSAGE);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        // The returned value is the task result's own error code, passed on unchanged.
        return parseElement(result);
    }
}
