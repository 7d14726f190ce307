/*
 * Runs an EWSTaskFindEVMessages lookup for one message id in a mailbox inside a FIND_MESSAGE_ITEM
 * command and keeps the single EnterpriseVaultMessageItem it finds. handleResponse hands the
 * response's result to parseElement. parseElement stores the found item and any exception message,
 * then returns the task's error code. getEVMessage and getErrorDetails return null until a
 * response has been parsed.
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
import com.brivirix.hd3.api.ews.task.EWSTaskFindEVMessages;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.model.EnterpriseVaultMessageItem;

import java.io.IOException;
import java.util.Properties;

public class EWSJobFindEnterpriseVaultMessages extends EWSJob {
	private static final String TAG = "EWSJobFindEnterpriseVaultMessages";

	private EnterpriseVaultMessageItem evMessage;
	private final String messageId;
	private final MailboxEntity mailbox;

	private String errorDetails;

	public EWSJobFindEnterpriseVaultMessages(final Context context, final CommandNotifier commandNotifier, final String messageId, MailboxEntity mailbox, DomainFactory factory) {
		super(context, commandNotifier, factory);
		this.messageId = messageId;
		this.mailbox = mailbox;
	}

	@Override
	public String getErrorDetails(){
		return errorDetails;
	}

	@Override
	int parseElement(final EWSTaskResult taskResult) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        final int errorCode = taskResult.getErrorCode();
        errorDetails = taskResult.getException() == null ? null : taskResult.getException().getMessage();

        final EWSTaskFindEVMessages.FindEVMessageResult findResult = (EWSTaskFindEVMessages.FindEVMessageResult) taskResult;
        evMessage = findResult.getEVMessage();

        // The count is only logged, as 1 when an item was found and 0 otherwise. It does not
        // affect the returned code.
        int itemCount = 0;
        if (evMessage != null) {
            itemCount++;
        }

        LogTimber.tag(TAG).i("Find items count: %d", itemCount);
        return errorCode;
	}

	@Override
	protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");
        final EWSTaskFindEVMessages task = new EWSTaskFindEVMessages(mContext, messageId, mDomainFactory, mailbox);
		return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.FIND_MESSAGE_ITEM);
	}

	@Override
	protected int handleResponse(final EWSRequest httpRequest, final EWSResponse httpResponse) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        final EWSTaskResult taskResult = httpResponse.getResult();

		return parseElement(taskResult);
	}

	public EnterpriseVaultMessageItem getEVMessage() {
		return evMessage;
	}
}
