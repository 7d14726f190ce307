/*
 * Contract of a stored message row: server and Internet ids, account, mailbox and source mailbox
 * keys, search keyword and collection tags, packed address lists, flags, body and attachments.
 * Setters fill a new or changed row. MessageRepository.save then writes the row together with the
 * unsaved attachment rows set on it.
 */
package com.brivirix.hd3.domain.entity;

import java.util.List;

/** A stored message row (from MessageRepository). */
public interface MessageEntity {
    long getId();

    /** EWS item unique id. */
    String getServerId();

    void setServerId(String serverId);

    String getServerMessageId();

    /** Internet Message-ID. */
    String getMessageId();

    /** Stored EWS item id. */
    String getLinkEwsId();

    long getAccountKey();

    void setAccountKey(long accountKey);

    long getMailboxKey();

    void setMailboxKey(long mailboxKey);

    long getSourceMailboxKey();

    void setSourceMailboxKey(long sourceMailboxKey);

    String getSearchKeyword();

    void setSearchKeyword(String keyword);

    String getTmpCollectionId();

    void setTmpCollectionId(String collectionId);

    /** Packed address lists (mime.mail.Address.unpack), nullable. */
    String getTo();

    String getCc();

    String getBcc();

    String getSubject();

    void setSubject(String subject);

    void setFrom(String from);

    void setTo(String to);

    void setCc(String cc);

    void setTimeStamp(long timeStamp);

    void setFlagRead(boolean read);

    void setFlagStatus(int flagStatus);

    void setBody(String body);

    /** AirSyncBase body type: 1 plain text, 2 HTML. */
    void setBodyType(int bodyType);

    /** Unsaved attachment rows, stored with the message by MessageRepository.save. */
    void setAttachments(List<AttachmentEntity> attachments);
}
