/*
 * Reads up to limit pending PIM moves from PIMManager grouped by target mailbox id, resolves each
 * target, and runs one move job per group through the JobHandler. The returned ids cover every
 * group whose job ran, whatever status that job returned. Groups with a missing target, the group
 * whose job threw, and all groups after it are left out.
 */
package com.brivirix.hd3.api.base.ops.delegate;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.manager.PIMManager;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.PIMInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Sends pending PIM item moves (at most limit items), one job per target mailbox. Without the
 * right to create items in the target a failed move is rolled back, otherwise it is retried later.
 */
public class MovePIMDelegate {
    private static final String TAG = "MovePIMDelegate";

    private final AccountEntity mAccount;
    private final JobHandler mHandler;
    private final PIMManager mPIMManager;
    private final MailboxRepository mMailboxRepository;

    public MovePIMDelegate(DomainFactory factory, AccountEntity account, JobHandler handler) {
        mAccount = account;
        mHandler = handler;
        mPIMManager = factory.getPIMManager();
        mMailboxRepository = factory.getMailboxRepository();
    }

    /** Returns the ids of the items whose move was sent. */
    public Set<Long> upsync(int limit) {
        Set<Long> handled = new HashSet<>();
        for (Map.Entry<Long, List<PIMInfo>> entry : mPIMManager.getPendingMoves(mAccount, limit).entrySet()) {
            MailboxEntity target = mMailboxRepository.getMailbox(entry.getKey());
            // A target that no longer exists is skipped, and its items are not counted as handled.
            if (target == null) {
                continue;
            }
            NxFolderPermission permission = target.getPermission();
            // A mailbox without permission data counts as allowing creation, as does ownership; a
            // permission that is neither owner nor creatable gives false.
            boolean hasMoveAuthority = permission == null || permission.isOwner() || permission.isCreatable();
            try {
                JobExecutor job = mHandler.createJobMoveSync(entry.getValue(), target, hasMoveAuthority,
                        MailboxEntity.getKindMailbox(target.getType()));
                // The job's status is ignored; only a JobCommonException, from the job or from
                // getAuth, stops the loop.
                job.run(mAccount, mHandler.getAuth(false));
            } catch (JobCommonException e) {
                LogTimber.tag(TAG, mAccount.getId()).w("move failed: %d", e.getStatusCode());
                // Stops at the first group that cannot run. That group's ids and all later groups
                // are left out of the result, while earlier groups stay in.
                break;
            }
            for (PIMInfo info : entry.getValue()) {
                // Ids come from every info in the group, including ones the server may have
                // refused, since the status is not checked.
                handled.add(info.getId());
            }
        }
        return handled;
    }

    /** Protocol side: the move job and credentials. */
    public interface JobHandler {
        /** mailboxKind: MailboxEntity.getKindMailbox of the target. */
        JobExecutor createJobMoveSync(List<PIMInfo> pimInfoList, MailboxEntity targetMailbox, boolean hasMoveAuthority,
                                      int mailboxKind);

        Properties getAuth(boolean required) throws JobCommonException;
    }
}
