/*
 * Downloads the full MIME content of one stored message from Exchange and writes it to a given
 * file. makeupEWSCommand builds an InternalTask around the mailbox, message and target file and
 * wraps it in an ITEM_OPERATIONS command. The task binds the item by the message's server id,
 * copies the MIME bytes into the file, and records success or failure. handleResponse logs the
 * call and maps the response's result through parseElement into an ItemOperations-style status.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.property.complex.ItemId;

import org.apache.commons.io.IOUtils;

public class EWSJobFetchSMIMEItemOperation extends EWSJob {
    private static final String TAG = EWSJobMoveSync.class.getSimpleName();
    /**
     * Destination for the MIME bytes. The task opens a new buffered stream on it each time it
     * runs.
     */
    private final IFile file;
    private final MailboxEntity mailbox;
    private final MessageEntity message;

    public EWSJobFetchSMIMEItemOperation(Context context, CommandNotifier commandNotifier, MailboxEntity mailbox, MessageEntity message, IFile file, DomainFactory factory) {
        super(context, commandNotifier, factory);
        this.mailbox = mailbox;
        this.message = message;
        this.file = file;
    }

    @Override
    int parseElement(EWSTaskResult taskResult) throws EWSResponseException, IOException {
        // 1 when the task wrote the content, else the ItemOperations protocol error.
        return taskResult.getErrorCode() == 0 ? 1 : ItemOperations.StatusElement.PROTOCOL_ERROR.enumValue();
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties properties) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        // A new task is created for each command, so every command does its own bind and write.
        return new EWSCommandGeneral(this.mDomainFactory, properties, new InternalTask(this.mContext, this.mDomainFactory, this.mailbox, this.message, this.file), EWSCommandBase.EWSCommand.ITEM_OPERATIONS);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        return parseElement(response.getResult());
    }

    @Override
    public String getErrorDetails() {
        return null;
    }

    static class InternalTask extends EWSTask {
        private final IFile file;
        private final MailboxEntity mailbox;
        private final MessageEntity message;
        private EWSTaskResult mTaskResult;

        public InternalTask(Context context, DomainFactory factory, MailboxEntity mailbox, MessageEntity message, IFile file) {
            super(context, factory);
            this.mailbox = mailbox;
            this.message = message;
            this.file = file;
        }

        @Override
        public void run() {
            BufferedOutputStream outputStream = null;
            try {
                // Only MimeContent is added, because the file needs nothing but the raw message.
                PropertySet properties = new PropertySet();
                properties.add(EmailMessageSchema.MimeContent);
                // The server id stored on the message entity is the EWS item id used for the bind.
                Item item = Item.bind(this.service, new ItemId(this.message.getServerId()), properties);
                ByteArrayInputStream inputStream = new ByteArrayInputStream(item.getMimeContent().getContent());
                // The inner try closes the output stream before the outer handler records the
                // failure. The rethrow sends any copy error to the outer catch, so a partly
                // written file still counts as a failed task.
                try {
                    outputStream = this.file.newBufferedOutputStream();
                    IOUtils.copy(inputStream, outputStream);
                    // closeQuietly below would drop a failed write of the buffered bytes.
                    outputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }
            } catch (Exception e) {
                LogTimber.wtf(e);
                e.printStackTrace();
                // A failed bind or write, or an item without MIME content, fails the task.
                this.mTaskResult = EWSSimpleTaskResult.Companion.failed();
                return;
            }
            // Reached only when binding, copying and flushing all succeeded. A new result object
            // stands for success; failures use the one from failed().
            this.mTaskResult = new EWSSimpleTaskResult();
        }

        @Override
        public EWSTaskResult getResult() {
            return this.mTaskResult;
        }
    }
}
