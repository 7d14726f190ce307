/*
 * Sends a message tied to an existing item as an EWS job, with the kind of send given by a
 * SendType. makeupEWSCommand hands the account, message entity, instance id, item id and send type
 * to an EWSSendReplyMessage task and wraps it in an EWSCommandGeneral tagged
 * SEND_RESPONSE_MESSAGE. handleResponse forwards the task result to parseElement, which returns
 * the error code and keeps the exception message for getErrorDetails.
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
import com.brivirix.hd3.api.ews.task.EWSSendReplyMessage;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.SendType;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.util.Properties;

public class EWSJobSmartSendMail extends EWSJob {

    private static final String TAG = "EWSJobSendMail";
    private final AccountEntity account;
    private final MessageEntity msg;
    private final String instanceId;
    private final String collectionId;
    private final String itemId;
    /**
     * Passed to the task unchanged; this class does not branch on it.
     */
    private final SendType sendType;
    private final IFile mimeFile;
    /**
     * Set on each parse to the latest result's exception message, or to null when that result has
     * no exception.
     */
    private String errorDetails;

    public EWSJobSmartSendMail(Context context, CommandNotifier handler, DomainFactory factory, AccountEntity account, MessageEntity msg, String instanceId, String collectionId, String itemId, IFile mimeFile, SendType sendType) {
        super(context, handler, factory);
        this.account = account;
        this.msg = msg;
        this.instanceId = instanceId;
        this.collectionId = collectionId;
        this.itemId = itemId;
        this.mimeFile = mimeFile;
        this.sendType = sendType;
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
        // The task receives the account, the message entity, then instanceId, itemId and sendType
        // in that order; the two String ids are adjacent, so swapping them would still compile.
        EWSSendReplyMessage task = new EWSSendReplyMessage(mContext, mDomainFactory, account, msg, instanceId, itemId, sendType);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.SEND_RESPONSE_MESSAGE);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
            EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        // The returned value is the task result's error code, passed on unchanged.
        return parseElement(result);
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }
}
