/*
 * parseElement walks the adds and the updates together and maps each folder's EAS type through the
 * two parallel tables. It looks each mailbox up by account and server id, so an add for an
 * existing folder updates it and an update for an unknown folder inserts it. Deletes are collected
 * only for mailboxes that exist. All operations are applied as one batch between
 * startMailboxChanges and endMailboxChanges, and parent keys are fixed afterwards. Only then is
 * the sync key stored and the callback told.
 */
package com.brivirix.hd3.api.base.job.delegate;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ChangesElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.BatchType;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

/**
 * Applies a FolderSync tree to the account's mailboxes: adds and updates become mailbox inserts
 * and updates (EAS folder type mapped to the mailbox type), deletes remove the mailbox; then the
 * sync key is stored on the account and the callback is told what was added and deleted.
 */
public class JobFolderHierarchyDelegate {
    private static final String TAG = "JobFolderHierarchyDelegate";

    /** Mailbox types and their EAS FolderHierarchy types (MS-ASCMD), same index. */
    private static final int[] MAILBOX_TYPES = {0, 3, 6, 5, 4, 1, 67, 65, 66, 72, 70, 80, 71, 73};
    /**
     * Must keep the same length and order as MAILBOX_TYPES, because lookups in both directions
     * pair entries by index.
     */
    private static final int[] EAS_TYPES = {2, 3, 4, 5, 6, 12, 7, 8, 9, 10, 13, 14, 15, 17};
    /** EAS type of a user-created generic folder. */
    private static final int EAS_TYPE_GENERIC = 1;

    private final AccountEntity mAccount;
    private final String mHostAddress;
    private final DomainFactory mDomainFactory;
    private final Callback mCallback;
    /**
     * May be null, in which case parseElement never counts as canceled.
     */
    private final CommandInterruptStatus mInterruptStatus;

    public JobFolderHierarchyDelegate(AccountEntity account, String hostAddress, DomainFactory factory,
                                      Callback callback, CommandInterruptStatus interruptStatus) {
        mAccount = account;
        mHostAddress = hostAddress;
        mDomainFactory = factory;
        mCallback = callback;
        mInterruptStatus = interruptStatus;
    }

    /** The EAS folder type of a mailbox type (the inverse of the mapping used when applying). */
    public int getMailboxTypeToEASType(int mailboxType) {
        // For example, mailbox type 6 sits at index 2 and gives EAS type 4.
        for (int i = 0; i < MAILBOX_TYPES.length; i++) {
            if (MAILBOX_TYPES[i] == mailboxType) {
                return EAS_TYPES[i];
            }
        }
        // Types missing from the table: 2 gives 12, while 90 or a negative type gives
        // EAS_TYPE_GENERIC (1).
        return mailboxType >= 0 && mailboxType < 64 ? 12 : EAS_TYPE_GENERIC;
    }

    /** The mailbox type of an EAS folder type; -1 for types that get no mailbox. */
    static int getEASTypeToMailboxType(int easType) {
        // Checked before the table because 1 is not in EAS_TYPES. The mapping is not symmetric:
        // generic 1 gives mailbox type 1, which maps back to EAS type 12.
        if (easType == EAS_TYPE_GENERIC) {
            return 1;
        }
        for (int i = 0; i < EAS_TYPES.length; i++) {
            if (EAS_TYPES[i] == easType) {
                return MAILBOX_TYPES[i];
            }
        }
        // For example, EAS type 11 is in neither case and gives -1, so parseElement skips that
        // folder.
        return -1;
    }

    /** Returns the FolderSync status: 1 when applied, the tree's status otherwise. */
    public int parseElement(FolderSyncElement element) throws Exception {
        // A non-success tree is returned before any lookup or write.
        if (element.mStatus != StatusElement.SUCCESS) {
            return element.mStatus.enumValue();
        }
        LogTimber.tag(TAG, mAccount.getId()).v("FolderSync of %s", mHostAddress);
        final MailboxRepository repo = mDomainFactory.getMailboxRepository();
        final List<Pair<BatchType, MailboxEntity>> ops = new ArrayList<>();
        final List<MailboxEntity> added = new ArrayList<>();
        final List<MailboxEntity> deleted = new ArrayList<>();
        final ChangesElement changes = element.mChanges;

        if (changes != null) {
            // Adds and updates share one path. Whether a row becomes an Insert or an Update
            // depends only on whether the repository already has it.
            List<FolderElement> folders = new ArrayList<>();
            folders.addAll(orEmpty(changes.mAdd));
            folders.addAll(orEmpty(changes.mUpdate));
            for (FolderElement folder : folders) {
                if (isCanceled()) {
                    return element.mStatus.enumValue();
                }
                int type = folder.mType == null ? -1 : getEASTypeToMailboxType(folder.mType.enumValue());
                // Folders whose type maps to -1, or that have no type, are skipped and appear in
                // no list.
                if (type < 0) {
                    continue;
                }
                String serverId = value(folder.mServerId);
                MailboxEntity m = repo.getAccountIdAndServerId(mAccount.getId(), serverId);
                boolean insert = m == null;
                if (insert) {
                    m = repo.createEmptyMailbox();
                    m.setAccountKey(mAccount.getId());
                    m.setServerId(serverId);
                    // The colour is derived from the email address and the server id, and only for
                    // new mailboxes, so updates keep the existing colour.
                    m.setColor(MailboxEntity.generateColor(mAccount.getEmailAddress(), serverId));
                    added.add(m);
                }
                m.setParentServerId(value(folder.mParentId));
                m.setDisplayName(value(folder.mDisplayName));
                m.setType(type);
                // Types of 64 and above are hidden. For example, EAS 7 maps to 67 and is hidden,
                // while EAS 2 maps to 0 and is visible.
                m.setFlagVisible(type < 64);
                m.setPermission(folder.mPermission);
                m.setEwsInfo(folder.mEwsInfo);
                ops.add(new Pair<>(insert ? BatchType.Insert : BatchType.Update, m));
            }
            for (DeleteElement delete : orEmpty(changes.mDelete)) {
                // A delete for a server id with no local mailbox is ignored and does not appear in
                // the deleted list.
                MailboxEntity m = repo.getAccountIdAndServerId(mAccount.getId(), value(delete.mServerId));
                if (m != null) {
                    ops.add(new Pair<>(BatchType.Delete, m));
                    deleted.add(m);
                }
            }
        }
        // A second check between collecting and writing: a cancel here also returns before any
        // mailbox write or sync-key update.
        if (isCanceled()) {
            return element.mStatus.enumValue();
        }

        if (!ops.isEmpty()) {
            // The finally block makes endMailboxChanges run even when applyBatch or the parent fix
            // throws. The exception still propagates, so the sync key below is not updated.
            repo.startMailboxChanges(mAccount.getId());
            try {
                repo.applyBatch(ops);
                // Runs after the batch because a parent may be a mailbox inserted in this same
                // batch.
                repo.fixUpParentKeyWithAccount(mAccount);
            } finally {
                repo.endMailboxChanges(mAccount);
            }
        }
        // Stored even when there were no operations, so a reply with no changes still advances the
        // account's key.
        mDomainFactory.getAccountRepository().updateSyncKey(mAccount, value(element.mSyncKey));
        if (mCallback != null) {
            // added holds the new entities, and deleted only the mailboxes that were found
            // locally.
            mCallback.onFolderSyncCompleted(mAccount, added, deleted);
        }
        return StatusElement.SUCCESS.enumValue();
    }

    private boolean isCanceled() {
        // Either a stop or an interrupt counts as canceled.
        return mInterruptStatus != null && (mInterruptStatus.isStopped() || mInterruptStatus.isInterrupted());
    }

    private static String value(StringElement e) {
        return e == null ? null : e.value();
    }

    private static <T> List<T> orEmpty(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    /** Told by the app core's caller about the mailboxes a folder sync added and deleted. */
    public interface Callback {
        void onFolderSyncCompleted(AccountEntity account, List<MailboxEntity> added, List<MailboxEntity> deleted);
    }
}
