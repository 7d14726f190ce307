/*
 * Replaces the attachments of one message in a given mailbox on the Exchange server and keeps the
 * outcome for the caller. makeupEWSCommand wraps the message and mailbox in an
 * EWSTaskReplaceAttachments inside a general command. handleResponse passes the task result to
 * parseElement, which stores the error code and the exception message. Both stay readable
 * afterwards through getErrorCode and getErrorDetails.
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
import com.brivirix.hd3.api.ews.task.EWSTaskReplaceAttachments;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.Properties;

public class EWSJobReplaceAttachments extends EWSJob {
    private static final String TAG = "EWSJobFindMessages";
    private final MessageEntity message;
    private final MailboxEntity mailbox;
    /**
     * Zero until a response is parsed, then the code reported by the task result.
     */
    private int errorCode;
    private String errorDetails;

    public EWSJobReplaceAttachments(final Context context,
                                    final CommandNotifier notifier,
                                    final MessageEntity message,
                                    final MailboxEntity mailbox,
                                    DomainFactory domainFactory) {
        super(context, notifier, domainFactory);
        this.message = message;
        this.mailbox = mailbox;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(EWSTaskResult result)
            throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");

        // Stored as well as returned, so callers can read it later through getErrorCode.
        errorCode = result.getErrorCode();
        // Null when the task reported no exception, otherwise that exception's message.
        errorDetails = result.getException() == null ? null : result.getException().getMessage();

        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");

        // The task receives the message and mailbox exactly as given to the constructor; this job
        // does not check them first.
        EWSTaskReplaceAttachments task = new EWSTaskReplaceAttachments(
                mContext,
                message,
                mailbox,
                mDomainFactory);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.FIND_MESSAGE_ITEM);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse resp)
            throws EWSResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        // The request is not used; only the response's task result decides the outcome.
        return parseElement(resp.getResult());
    }

    public int getErrorCode() {
        return errorCode;
    }
}
