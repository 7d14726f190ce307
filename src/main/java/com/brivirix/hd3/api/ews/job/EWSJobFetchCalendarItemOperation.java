/*
 * Fetches a calendar item's full MIME content over EWS and hands it to a
 * JobFetchCalendarItemDelegate as if it were an ItemOperations response. InternalTask binds the
 * message by its server id, asking only for the MIME content, and stores whatever it got in an
 * InternalResult. parseElement then builds an ItemOperations element tree from that result and
 * lets the delegate, created in the constructor from the account, mailbox, message and receive
 * auth, produce the final status.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.delegate.JobFetchCalendarItemDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.PropertiesElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;

public class EWSJobFetchCalendarItemOperation extends EWSJob {

	private static final String TAG = "EWSJobFetchCalendarItemOperation";

	private final JobFetchCalendarItemDelegate delegate;
	private final MessageEntity message;

	public EWSJobFetchCalendarItemOperation(
			Context context,
			CommandNotifier handler,
			AccountEntity account,
            MailboxEntity mailbox,
			MessageEntity message,
            HostAuthEntity recvAuth,
			DomainFactory domainFactory) {
		super(context, handler, domainFactory);

		// The delegate supplies the collection and server ids used in the fetch element and does
		// the final parsing.
		delegate = new JobFetchCalendarItemDelegate(domainFactory, account, mailbox, message, recvAuth);
		this.message = message;

	}

	@Override
	int parseElement(EWSTaskResult res) throws EWSResponseException, IOException {
		final InternalResult taskResult = (InternalResult)res;

		StatusElement statusElement;
        ResponseElement responseElement;

        final MimeContent mimeContent = taskResult.getMimeContent();

        // A null MIME content means the fetch failed, since InternalTask leaves it null on any
        // exception; this becomes a protocol-error status with no response element.
        if (mimeContent == null) {
			statusElement = StatusElement.PROTOCOL_ERROR;
			responseElement = null;
		} else {
			statusElement = StatusElement.SUCCESS;

			// The MIME content is passed on in its string form.
			PropertiesElement propertiesElement = PropertiesElement.createMIMEInstance(mimeContent.toString());

			List<FetchElement> fetchElements = Lists.newArrayList();

			String collectionId = delegate.getCollectionId();
			String itemId = delegate.getServerId();
            // Exactly one fetch element is built, always marked SUCCESS, carrying the delegate's
            // collection id and item id.
            fetchElements.add(FetchElement.createInstance(
                    StatusElement.SUCCESS,
                    collectionId,
                    itemId,
                    propertiesElement));

            responseElement = ResponseElement.createInstance(fetchElements);
		}

		try {
            // The delegate's result is the job status; any exception it throws is wrapped as a
            // response error so runInternal's retry handling applies.
            return delegate.parseElement(ItemOperationsElement.createInstance(statusElement, responseElement));
		} catch (Exception e) {
			throw new EWSResponseException(e);
		}
	}

	@Override
	public String getErrorDetails() {
		return null;
	}

	@Override
	protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {

		EWSTask task = new InternalTask(mContext, mDomainFactory, message);
		// Sent as an ITEM_OPERATIONS command; a retry rebuilds the task from the same message.
		return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.ITEM_OPERATIONS);
	}

	@Override
	protected int handleResponse(EWSRequest request, EWSResponse response)
			throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {

		LogTimber.tag(TAG).v("handleResponse()");
		EWSTaskResult res = response.getResult();
		return parseElement(res);

	}

	/**
	 * Task whose run fills mTaskResult; getResult returns null until run has reached its end.
	 */
	static class InternalTask extends EWSTask {

		private InternalResult mTaskResult;
		private final MessageEntity message;

		public InternalTask(Context context, DomainFactory domainFactory, MessageEntity message) {
			super(context, domainFactory);

			this.message = message;
		}

		@Override
		public void run() {

			MimeContent mime = null;

			try {
				// Requests just the MIME content property; no other item fields are loaded.
				PropertySet propertySet = new PropertySet();
				propertySet.add(EmailMessageSchema.MimeContent);

				EmailMessage item =
						EmailMessage.bind(service, new ItemId(message.getServerId()), propertySet);

				mime = item.getMimeContent();
			} catch (Exception e) {
				// Any failure, including a bind error, is swallowed, leaving mime null for
				// parseElement to treat as a protocol error.
				e.printStackTrace();
			}

            mTaskResult = new InternalResult(mime);
		}

		@Override
		public EWSTaskResult getResult() {
			return mTaskResult;
		}
	}

	/**
	 * Carries only the MIME content: the error code is always 0, the exception always null, and
	 * both setters ignore their input, so failure shows solely as a null MIME content.
	 */
	static class InternalResult implements EWSTaskResult {

		private final MimeContent mime;

        public InternalResult(MimeContent mime) {
            this.mime = mime;
        }

        public MimeContent getMimeContent() {
            return mime;
        }

        @Override
		public int getErrorCode() {
			return 0;
		}

		@Override
		public void setErrorCode(int errcode) {

		}
		
		@Override
		public Exception getException() {
			return null;
		}

		@Override
		public void setException(Exception exception) {
			
		}
	}	
}
