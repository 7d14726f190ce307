/*
 * Immutable bundle of parsed header values of one message: two message ids, the in-reply-to id, a
 * sensitivity code and the raw header text. The fields are public final, the constructor sets them
 * once, and nothing checks them.
 */
package com.brivirix.hd3.domain.model;

/** Header values of a message (MessageRepository.updateMessageHeader). */
public class MimeHeaderItem {
    public final String messageId;
    public final String messageId2;
    public final String inReplyTo;
    public final int sensitivity;
    public final String rawHeader;

    public MimeHeaderItem(String messageId, String messageId2, String inReplyTo, int sensitivity, String rawHeader) {
        this.messageId = messageId;
        this.messageId2 = messageId2;
        this.inReplyTo = inReplyTo;
        this.sensitivity = sensitivity;
        this.rawHeader = rawHeader;
    }
}
