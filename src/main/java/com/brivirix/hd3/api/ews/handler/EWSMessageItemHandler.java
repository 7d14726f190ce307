/*
 * Handles message-item operations for an EWS account. Only emptyFolderContents does real work. It
 * checks the mailbox id, the mailbox itself, the folder type and the network state in that order,
 * each with its own error code. It then runs an empty-folder job and maps its outcome to 1 for
 * success or an error code. The other three methods return fixed values without contacting the
 * server.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.ops.MessageItemOperation;
import com.brivirix.hd3.api.ews.job.EWSJobEmptyFolder;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.jetbrains.annotations.NotNull;

import so.rework.app.desktop.BuildConfig;

public class EWSMessageItemHandler extends EWSOperations implements MessageItemOperation {

    /**
     * Both collaborators come from the factory once, at construction.
     */
    private final MailboxRepository mMailboxRepository;
    private final NetworkManager mNetworkManager;

    public EWSMessageItemHandler(Context context, AccountEntity acct, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, acct, commandAlarm, factory);

        mMailboxRepository = factory.getMailboxRepository();
        mNetworkManager = factory.getNetworkManager();
    }

    @Override
    public int emptyFolderContents(long mailboxId, boolean deleteSubFolders) {
        if (mailboxId == -1) {
            // The -1 id and an unknown id both give 131073.
            return 131073;
        }

        final MailboxEntity mailbox = mMailboxRepository.getMailbox(mailboxId);
        if (mailbox == null) {
            return 131073;
        }

        // outside debug builds only trash (6) and junk (7) folders may be emptied
        if (!BuildConfig.DEBUG) {
            // Any other folder type returns 131093; in debug builds this check is skipped and any
            // folder type can be emptied.
            if (mailbox.getType() != 6 && mailbox.getType() != 7) {
                return 131093;
            }
        }

        // The network check comes after the mailbox checks, so a missing mailbox reports 131073
        // even while offline.
        if (!mNetworkManager.getNetworkConnected()) {
            return 131074;
        }

        try {
            EWSJobEmptyFolder emptyFolderJob = new EWSJobEmptyFolder(mContext, this, mAccount, mailbox, deleteSubFolders, mDomainFactory);
            int status = emptyFolderJob.run(mAccount, getProperties());

            // The job reports success as 0, which is mapped to 1 here; any other job status is
            // returned unchanged.
            if (status == 0) {
                return 1;
            }

            return status;

        } catch (JobCommonException e) {
            e.printStackTrace();
            // A job-level failure gives 131085, while any other exception gives 65666 below.
            return 131085;
        } catch (Exception e) {
            e.printStackTrace();
            return 65666;
        }
    }

    @Override
    public int moveAlways(long mailboxId, long messageId) {
        // Always returns 0; no move is performed.
        return 0;
    }

    @Override
    public boolean addMessageIfFindMessage(long accountId, @NotNull String serverId) {
        // Always returns false without looking anything up.
        return false;
    }

    @Override
    public int markAllAsRead(long mailboxId) {
        // Always returns 0; no messages are marked.
        return 0;
    }
}
