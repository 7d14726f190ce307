/*
 * Account storage: lookups by id or email address, resolving delegates to their owners, the
 * receive host auth record, and updates of sync keys, EWS flags and extra data.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.model.EWSAccount;

public interface AccountRepository {
    /** Owner of a delegate account, else the account itself; null in, null out. */
    AccountEntity findOwnerAccount(AccountEntity account);

    /**
     * Get-or-create: returns the account's receive host auth and makes one when the account has
     * none.
     */
    HostAuthEntity getOrCreateHostAuthRecv(AccountEntity account);

    /**
     * Two overloads: one looks up by local id, the other by email address.
     */
    AccountEntity getAccount(long accountId);

    AccountEntity getAccount(String emailAddress);

    /** A sync lookback code. */
    int getAccountEmailSyncRange(long accountId);

    void updateAccountExtraData(AccountEntity account);

    /** Stores a delegate account and returns it. */
    AccountEntity addDelegate(EWSAccount ewsAccount);

    void updateEwsFlags(AccountEntity account, int flags);

    /** Stores the EWS folder sync state with the account's current sync key (ConnectedEwsInfo). */
    void updateConnectedEwsInfo(AccountEntity account, String ewsFolderSyncState);

    /** Stores the FolderSync key of the account. */
    void updateSyncKey(AccountEntity account, String syncKey);
}
