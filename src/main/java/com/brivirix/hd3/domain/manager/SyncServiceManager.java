/*
 * Lists which mailbox kinds may be synced for a given account.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;

import java.util.Set;

public interface SyncServiceManager {
    Set<String> getSyncableMailboxKinds(AccountEntity account);
}
