/*
 * Callback contract for push notifications. getParams says which account and mailbox to watch, and
 * the two handlers report, by account and mailbox id, that a watched folder changed or expired.
 */
package com.brivirix.hd3.domain.model.ews;

/** Receiver of EWS streaming (push) notifications for one folder or account. */
public interface IEWSStreamingNotificationCb {
    Params getParams();

    void onFolderChanged(long accountId, long mailboxId);

    void onFolderExpired(long accountId, long mailboxId);

    /** What to listen to. */
    interface Params {
        long getAccountId();

        /** May be a virtual mailbox id (whole account). */
        long getMailboxId();

        /** EWS folder id when the mailbox is not virtual. */
        String getFolderId();

        /** Nullable. */
        IEWSGlobalPushWakeLock getWakeLock();
    }
}
