/*
 * Subclasses build a Param for their job and call runJob. runJob asks the Callback for a
 * JobExecutor and for the auth properties, then runs the job against the stored account. A
 * JobCommonException yields its own status code, and any IOException, a cancellation included,
 * yields STATUS_FAILED. checkWritten then turns a reported success into PROTOCOL_ERROR when the
 * target file is missing or empty.
 */
package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.util.Properties;

/**
 * Shared skeleton of the fetch handlers: the protocol side (Callback) supplies the job and the
 * credentials, this class runs the job for a message and maps failures to status codes.
 * Statuses follow ItemOperations: 1 success, 2 protocol error; a failed job gives its status code.
 */
public abstract class BaseSyncHandler<P> {
    private static final String TAG = "BaseSyncHandler";
    /**
     * Status returned by runJob and by the subclasses when an IOException ends the fetch.
     */
    static final int STATUS_FAILED = 65632;
    static final int SUCCESS = ItemOperations.StatusElement.SUCCESS.enumValue();
    static final int PROTOCOL_ERROR = ItemOperations.StatusElement.PROTOCOL_ERROR.enumValue();

    protected final AccountEntity mAccount;
    protected final MailboxEntity mMailbox;
    protected final CommandAlarm mAlarm;
    protected final DomainFactory mDomainFactory;
    protected final Callback<P> mCallback;

    protected BaseSyncHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm,
                              DomainFactory factory, Callback<P> callback) {
        mAccount = account;
        mMailbox = mailbox;
        mAlarm = alarm;
        mDomainFactory = factory;
        mCallback = callback;
    }

    /** Runs the callback's job for message with the current credentials. */
    protected int runJob(MessageEntity message, P param) {
        try {
            // The executor is created first, and only then is getAuthInfo called, with false so
            // that no token refresh is requested. An IOException from createExecutor gives
            // STATUS_FAILED, and a JobCommonException from getAuthInfo gives its own status.
            return mCallback.createExecutor(mAlarm, mAccount, mMailbox, message, param)
                    .run(mAccount, mCallback.getAuthInfo(false));
        } catch (JobCommonException e) {
            LogTimber.tag(TAG).w("fetch failed: %d", e.getStatusCode());
            return e.getStatusCode();
        } catch (IOException e) {
            LogTimber.tag(TAG).wtf(e);
            return STATUS_FAILED;
        }
    }

    /** A success status only counts when the job actually wrote the file. */
    static int checkWritten(int status, IFile file) {
        // For example, status 1 with a zero-length file becomes 2. Any status other than SUCCESS
        // is passed through unchanged, whatever the file holds.
        if (status == SUCCESS && (!file.exists() || file.length() <= 0)) {
            return PROTOCOL_ERROR;
        }
        return status;
    }

    /** Protocol side of a fetch handler. */
    public interface Callback<P> {
        JobExecutor createExecutor(CommandAlarm service, AccountEntity account, MailboxEntity mailbox,
                                   MessageEntity message, P param) throws IOException;

        Properties getAuthInfo(boolean refreshToken) throws JobCommonException;
    }
}
