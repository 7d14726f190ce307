/*
 * Calendar and PIM store access. It opens a batch of calendar operations for an account and drives
 * pending item moves. Moves are fetched grouped by destination, and each one is ended by
 * finishMove with the new server id or with null.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.PIMInfo;

import java.util.List;
import java.util.Map;

public interface PIMManager {
    PIMOperations createNineCalendarOperation(AccountEntity account);

    /** Pending PIM item moves of an account (at most limit), by destination mailbox id. */
    Map<Long, List<PIMInfo>> getPendingMoves(AccountEntity account, int limit);

    /** Ends a pending move: newServerId null rolls the item back. */
    void finishMove(PIMInfo info, MailboxEntity dstMailbox, String newServerId);
}
