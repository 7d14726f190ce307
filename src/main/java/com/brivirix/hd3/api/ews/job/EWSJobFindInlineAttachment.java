/*
 * Runs an EWSTaskFindInlineAttachment for one message in a mailbox inside a FIND_MESSAGE_ITEM
 * command and keeps only the outcome. handleResponse passes the response's result to parseElement.
 * parseElement records the error code and exception message, which are later read through
 * getErrorCode and getErrorDetails.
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
import com.brivirix.hd3.api.ews.task.EWSTaskFindInlineAttachment;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.Properties;

public class EWSJobFindInlineAttachment extends EWSJob {
	private static final String TAG = "EWSJobFindMessages";

	/**
	 * Holds the last parsed error code. It starts at 0, the int default, so callers that read it
	 * before parseElement runs get 0.
	 */
	private int errorCode;
	private final MessageEntity message;
	private final MailboxEntity mailbox;

	private String errorDetails;

	public EWSJobFindInlineAttachment(final Context context, final CommandNotifier commandNotifier, MessageEntity message, MailboxEntity mailbox, DomainFactory factory) {
		super(context, commandNotifier, factory);
		this.message = message;
		this.mailbox = mailbox;
	}

	@Override
	public String getErrorDetails(){
		return errorDetails;
	}

	@Override
	int parseElement(final EWSTaskResult taskResult) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        // Both values are overwritten on every parse, so only the latest response is kept. The
        // details are null when the result carries no exception.
        errorCode = taskResult.getErrorCode();
        errorDetails = taskResult.getException() == null ? null : taskResult.getException().getMessage();

		return this.errorCode;
	}

	@Override
	protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");
        final EWSTaskFindInlineAttachment task = new EWSTaskFindInlineAttachment(mContext, message, mailbox, mDomainFactory);
		return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.FIND_MESSAGE_ITEM);
	}

	@Override
	protected int handleResponse(final EWSRequest httpRequest, final EWSResponse httpResponse) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        final EWSTaskResult taskResult = httpResponse.getResult();

		return parseElement(taskResult);
	}

	/**
	 * Returns the same value parseElement returned last, for callers that hold only the job.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
