/*
 * Pulls pending moves from MessageRepository grouped by destination mailbox id, resolves each
 * destination through MailboxRepository, and runs one move job per group via the
 * MoveMessageHandler, which supplies both the job and the credentials. upsync keeps going after a
 * job that returns a nonzero status but stops at the first job that cannot run at all.
 * upsyncWithTrash runs a single non-retryable move and reports only full success.
 */
package com.brivirix.hd3.api.base.ops.delegate;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Sends the account's pending local message moves to the server, one move job per destination
 * mailbox. Moves that fail stay pending and are retried by the next upsync().
 */
public class MoveMessageDelegate {
    private static final String TAG = "MoveMessageDelegate";

    private final AccountEntity mAccount;
    private final MoveMessageHandler mHandler;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;

    public MoveMessageDelegate(DomainFactory factory, AccountEntity account, MoveMessageHandler handler) {
        mAccount = account;
        mHandler = handler;
        mMessageRepository = factory.getMessageRepository();
        mMailboxRepository = factory.getMailboxRepository();
    }

    public void upsync() {
        Map<Long, List<MoveMessageInfo>> pending = mMessageRepository.getPendingMoves(mAccount.getId());
        for (Map.Entry<Long, List<MoveMessageInfo>> entry : pending.entrySet()) {
            MailboxEntity dst = mMailboxRepository.getMailbox(entry.getKey());
            // A destination that no longer resolves is skipped and its moves stay pending. Only a
            // -1 from run, meaning a JobCommonException, ends the loop, so later groups wait for
            // the next call.
            if (dst != null && run(entry.getValue(), dst, true) < 0) {
                return;
            }
        }
    }

    /** Moves one message to dstMailbox (trash) now; a failed move is rolled back. */
    public boolean upsyncWithTrash(long mailboxId, long messageId, MailboxEntity dstMailbox) {
        MessageEntity message = mMessageRepository.getMessage(messageId);
        MailboxEntity src = mMailboxRepository.getMailbox(mailboxId);
        if (message == null || src == null || dstMailbox == null) {
            return false;
        }
        // Built from the message's server id and the source mailbox's server id, so the request
        // names the item in its current server folder.
        MoveMessageInfo info = new MoveMessageInfo(messageId, message.getServerId(), src.getServerId());
        // Passes canRetry false. true is returned only for status 0, so a failed move and a job
        // that could not run (-1) both give false.
        return run(Collections.singletonList(info), dstMailbox, false) == 0;
    }

    /** The job status, or -1 when the job could not run. */
    private int run(List<MoveMessageInfo> infos, MailboxEntity dst, boolean canRetry) {
        try {
            JobExecutor job = mHandler.createJobMoveSync(infos, dst, canRetry);
            // getAuth(false) may throw the same JobCommonException, which is caught below, so
            // missing credentials also yield -1.
            return job.run(mAccount, mHandler.getAuth(false));
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).w("move failed: %d", e.getStatusCode());
            return -1;
        }
    }

    /** Protocol side: credentials and the move job. */
    public interface MoveMessageHandler {
        /** The EAS protocol version; null when not EAS. */
        Double getProtocolVersion();

        Properties getAuth(boolean usePolicyKey) throws JobCommonException;

        JobExecutor createJobMoveSync(List<MoveMessageInfo> infoList, MailboxEntity dstMailbox, boolean canRetry);
    }
}
