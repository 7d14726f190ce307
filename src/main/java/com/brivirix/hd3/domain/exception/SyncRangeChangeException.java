/*
 * Checked exception raised when a mailbox's sync lookback window no longer matches its stored sync
 * state. It carries the affected account and mailbox, so the code that catches it knows which pair
 * to handle.
 */
package com.brivirix.hd3.domain.exception;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

/** The sync lookback window changed after a sync state existed. */
public class SyncRangeChangeException extends Exception {
    private final AccountEntity account;
    private final MailboxEntity mailbox;

    public SyncRangeChangeException(AccountEntity account, MailboxEntity mailbox) {
        super("sync range changed");
        this.account = account;
        this.mailbox = mailbox;
    }

    public AccountEntity getAccount() {
        return account;
    }

    public MailboxEntity getMailbox() {
        return mailbox;
    }
}
