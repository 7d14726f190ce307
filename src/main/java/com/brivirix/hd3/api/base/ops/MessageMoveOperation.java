/*
 * upsync sends every pending move; upsyncWithTrash moves one message to a given mailbox and
 * reports success as a boolean.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MailboxEntity;

/**
 * Sends pending message moves to the server.
 */
public interface MessageMoveOperation {
    void upsync();

    boolean upsyncWithTrash(long mailboxId, long messageId, MailboxEntity dstMailbox);
}
