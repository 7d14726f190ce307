/*
 * performSync creates a new cache temp file on each call and lets the job write the MIME into it
 * through Param. It checks that the file was written, then streams it into the EML manager. The
 * temp file is deleted in finally whatever the outcome, so the store must read the stream fully
 * before performSync returns.
 */
package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetches a message's MIME into a temporary file and hands it to the app's EML store, which
 * keeps the body (and with fullFetch the attachments) for the message.
 */
public class MessageBodyFetchHandler extends BaseSyncHandler<MessageFetchHandler.Param> {
    private static final String TAG = "MessageBodyFetchHandler";

    public MessageBodyFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm,
                                   DomainFactory factory, Callback<MessageFetchHandler.Param> callback) {
        super(context, account, mailbox, alarm, factory, callback);
    }

    public int performSync(MessageEntity message, boolean fullFetch) {
        IFile file = mDomainFactory.getFileManager().createCacheTempFile("body", ".eml");
        try {
            int status = checkWritten(runJob(message, new MessageFetchHandler.Param(file)), file);
            // Only a verified success reaches the store; all other statuses are returned as the
            // job or checkWritten gave them.
            if (status == SUCCESS) {
                try (InputStream in = file.newBufferedInputStream()) {
                    mDomainFactory.getEmlManager().saveMessage(message, in, fullFetch);
                } catch (IOException e) {
                    LogTimber.tag(TAG).wtf(e);
                    // A failed store step turns a successful download into STATUS_FAILED.
                    status = STATUS_FAILED;
                }
            }
            return status;
        } finally {
            file.delete();
        }
    }
}
