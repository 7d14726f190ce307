/*
 * One handler owns two temp files, created in the constructor and reused for every performSync
 * call; callers read the result from getFile or getEncryptFile after the call. Each call clears
 * the plain file, runs the job into it and verifies it. When the compliance manager asks for
 * in-app encryption, the content is copied into the .enc file's output stream and the plain file
 * is removed. After that, only getEncryptFile holds the message.
 */
package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches a whole message (RFC 822) into getFile(). With in-app encryption on, the content is
 * moved into getEncryptFile() and the plain file is deleted.
 */
public class MessageFetchHandler extends BaseSyncHandler<MessageFetchHandler.Param> {
    private static final String TAG = "MessageFetchHandler";
    private final IFile mFile;
    private final IFile mEncryptFile;

    public MessageFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm,
                               DomainFactory factory, Callback<Param> callback) {
        super(context, account, mailbox, alarm, factory, callback);
        FileManager fileManager = factory.getFileManager();
        // Both files are made once per handler, so each performSync overwrites the files of the
        // previous message.
        mFile = fileManager.createCacheTempFile("message", ".eml");
        mEncryptFile = fileManager.createCacheTempFile("message", ".enc");
    }

    public int performSync(MessageEntity message) {
        // A fetch that writes nothing must not pass on an earlier message's content.
        mFile.delete();
        int status = checkWritten(runJob(message, new Param(mFile)), mFile);
        if (status == SUCCESS && mDomainFactory.getComplianceManager().needInAppEncryption()) {
            try (InputStream in = mFile.newBufferedInputStream();
                 OutputStream out = mEncryptFile.newBufferedOutputStream()) {
                // The bytes go through newBufferedOutputStream of the .enc file. The plain file is
                // deleted right after, whether or not the copy succeeded.
                IOUtils.copy(in, out);
            } catch (IOException e) {
                LogTimber.tag(TAG).wtf(e);
                // The partial .enc output is removed, so after a failed copy neither file holds
                // the message.
                mEncryptFile.delete();
                status = STATUS_FAILED;
            }
            mFile.delete();
        }
        return status;
    }

    @NotNull
    public IFile getEncryptFile() {
        return mEncryptFile;
    }

    @NotNull
    public IFile getFile() {
        return mFile;
    }

    /** Where the job writes the message. */
    public static class Param {
        private final IFile mFile;

        public Param(IFile file) {
            mFile = file;
        }

        public IFile getFile() {
            return mFile;
        }
    }
}
