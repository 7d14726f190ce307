/*
 * Mailbox (folder) storage for an account. It covers lookups by id, type or server id, creating
 * folders, changes to the hierarchy such as move, delete and rename, and per-folder settings like
 * favorites, permissions, sync interval, lookback and sync status. Bulk folder changes use
 * startMailboxChanges, applyBatch over (BatchType, mailbox) pairs, fixUpParentKeyWithAccount and
 * endMailboxChanges. Several mutators also take the account sync key.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.BatchType;
import com.brivirix.hd3.domain.model.EWSFolderItem;
import com.brivirix.hd3.domain.model.NxFolderPermission;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public interface MailboxRepository {
    MailboxEntity getMailbox(long id);

    MailboxEntity createEmptyMailbox();

    /**
     * Plain lookup by account and type; getOrCreateMailboxByAccountIdAndType below is the variant
     * that creates a missing mailbox.
     */
    MailboxEntity getMailboxByAccountIdAndType(long accountId, int type);

    MailboxEntity getOrCreateMailboxByAccountIdAndType(long accountId, int type);

    MailboxEntity getOrCreateSearchFolder(long accountId);

    /** -1 = none. */
    long findMailboxOfType(long accountId, int type);

    MailboxEntity getAccountIdAndServerId(long accountId, String serverId);

    MailboxEntity findMailbox(long accountId, String serverId);

    boolean hasExistFolder(long accountId, String serverId);

    List<MailboxEntity> getMailboxReference(long accountId, boolean flag);

    /** syncableKinds nullable. */
    List<MailboxEntity> getMailboxesForPush(long accountId, Set<String> syncableKinds);

    /** Mailbox id to server id. */
    Map<Long, String> getSharedMailboxes(long accountId);

    Map<String, EWSFolderItem> getEWSFolderItems(long accountId);

    void startMailboxChanges(long accountId);

    /**
     * Applies each (BatchType, mailbox) pair in list order, and the boolean reports the result.
     */
    boolean applyBatch(List<Pair<BatchType, MailboxEntity>> ops);

    void fixUpParentKeyWithAccount(AccountEntity account);

    void endMailboxChanges(AccountEntity account);

    void createFolder(MailboxEntity mailbox);

    void deleteMailbox(AccountEntity account, MailboxEntity mailbox, String accountSyncKey);

    void deleteRecursiveSubfolder(AccountEntity account, boolean deleteSubFolders, long mailboxId, boolean b);

    /** targetServerId nullable, "0" = root. */
    void moveMailbox(AccountEntity account, MailboxEntity mailbox, String targetServerId, String accountSyncKey);

    void updateServerId(MailboxEntity mailbox, String serverId);

    void updateDisplayName(MailboxEntity mailbox, String displayName);

    /**
     * Stores an NxFolderPermission snapshot for the mailbox.
     */
    void updatePermission(MailboxEntity mailbox, NxFolderPermission permission);

    void updateFavorite(MailboxEntity mailbox, boolean favorite);

    void addToFavorites(AccountEntity account, List<String> serverIds);

    void updateSyncInterval(MailboxEntity mailbox, boolean enable);

    void updateLastSyncLookback(MailboxEntity mailbox, int lookback);

    /** 4 = searching. */
    void updateSyncStatus(MailboxEntity mailbox, int status);

    /** next: 107 end of results, 106 error, 0 more. */
    void updateSyncStatus(MailboxEntity mailbox, int status, int next, Integer totalCount, long timeMillis);

    /**
     * Bulk update from (local mailbox id, EWS folder id) pairs.
     */
    void updateConnectedEwsFolderId(List<Pair<Long, String>> mailboxIdToEwsFolderId);

    void notifyCurrentFolderUi();
}
