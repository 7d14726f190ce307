/*
 * performSync asks the file manager for the message's S/MIME file, clears it, lets the job write
 * into it via Param, and verifies that it was written. Unlike the temp files of the other
 * handlers, this file is not deleted afterwards.
 */
package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

/**
 * Fetches the raw S/MIME message into the message's S/MIME file of the app, which decrypts and
 * verifies it from there.
 */
public class SMIMEFetchHandler extends BaseSyncHandler<SMIMEFetchHandler.Param> {

    /**
     * Unlike the other handlers, this constructor takes alarm before account.
     */
    public SMIMEFetchHandler(Context context, CommandAlarm alarm, AccountEntity account, MailboxEntity mailbox,
                             DomainFactory factory, Callback<Param> callback) {
        super(context, account, mailbox, alarm, factory, callback);
    }

    public int performSync(MessageEntity message) {
        SMIMEFile file = mDomainFactory.getFileManager().createSMIMEFile(message);
        // Clearing the file first makes checkWritten judge only this run's output; otherwise a
        // file left over from an earlier fetch would let an empty job pass as a success.
        file.delete();
        return checkWritten(runJob(message, new Param(file)), file);
    }

    /** Where the job writes the S/MIME content. */
    public static class Param {
        private final SMIMEFile mFile;

        public Param(SMIMEFile file) {
            mFile = file;
        }

        public SMIMEFile getFile() {
            return mFile;
        }
    }
}
