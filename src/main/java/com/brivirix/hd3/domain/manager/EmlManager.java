/*
 * Handles RFC 822 messages for stored rows. It reads the header, stores the body and meeting data
 * (and the attachments too on a full fetch), and creates a MIME builder for a message.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;
import com.brivirix.hd3.domain.utils.mime.MimeHeader;

import java.io.InputStream;

public interface EmlManager {
    /** Parses the header of an RFC 822 stream; an empty header (size 0), never null, on failure. */
    MimeHeader getMessageHeader(InputStream rfc822);

    /** Stores an RFC 822 message's body and meeting data (and attachments with fullFetch). */
    void saveMessage(MessageEntity message, InputStream rfc822, boolean fullFetch);

    NxMIMEBuilder createMIMEBuilder(MessageEntity message);
}
