/*
 * Queues a command for a mailbox, tagged with its account, mailbox type and a reason string.
 */
package com.brivirix.hd3.domain.repository;

public interface EasCommandRepository {
    void enqueue(long mailboxId, long accountId, int mailboxType, String reason);
}
