/*
 * Message storage: creating and saving rows, lookups by local or server id, search keyword
 * tagging, deletion by id or by sync range, change keys, headers and bodies, outbox ids, the
 * original of a reply or forward, and pending moves. getPendingMoves groups MoveMessageInfo
 * records by destination mailbox, and each record is later closed by finishMove with that
 * destination and the new server id.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.MimeHeaderItem;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.model.ServerId;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public interface MessageRepository {
    /**
     * Returns a message entity that is not saved yet, to be filled in and passed to save.
     */
    MessageEntity createEmptyMessage();

    MessageEntity getMessage(long messageId);

    /** 0 = ok. */
    int save(List<MessageEntity> messages);

    /** <= 0 = none. */
    long getMessageIdByServerId(MailboxEntity mailbox, String serverId);

    /**
     * Looks up a message by server id in the search mailbox, narrowed by the source mailbox.
     */
    long findMessageIdByServerIdFromSearch(long searchMailboxId, MailboxEntity source, String serverId);

    /**
     * Stores the same keyword on every message id in the list.
     */
    void updateSearchKeyword(String keyword, List<Long> messageIds);

    void updateDeleteFlagsAllMessageByMailboxId(long accountId, long mailboxId);

    void deleteMessageById(long messageId, DeleteOptionParam option);

    /** Deletes messages outside [start, end]; null start / -1 end = unbounded. */
    void deleteOutOfSyncRange(MailboxEntity mailbox, AccountEntity account, Date start, long endMillis);

    /**
     * The same change-key pair as in ContactsRepository, here for messages: storing keys, then
     * comparing one to skip an unchanged item.
     */
    void updateChangeKey(long mailboxId, List<ServerId> ids);

    boolean isFilterSameChangeKey(long mailboxId, String uniqueId, String changeKey);

    /**
     * Stores an EWS item unique id against the local message.
     */
    void updateLinkEwsId(long messageId, String ewsItemUniqueId);

    /**
     * Writes the values of a MimeHeaderItem onto the stored message.
     */
    void updateMessageHeader(long messageId, MimeHeaderItem header);

    /** (text, HTML) body, nullable. */
    Pair<String, String> getBodyByMessageId(long messageId);

    /** Ids of the messages in a mailbox (the outbox). */
    List<Long> getMessageIds(long mailboxId);

    /** The message a reply or forward refers to; null for a new mail. */
    OriginalMessageInfo getOriginalMessageInfo(long messageId);

    /** Pending message moves of an account, by destination mailbox id. */
    Map<Long, List<MoveMessageInfo>> getPendingMoves(long accountId);

    /** Ends a pending move: newServerId null rolls the message back to its source folder. */
    void finishMove(MoveMessageInfo info, MailboxEntity dstMailbox, String newServerId);
}
