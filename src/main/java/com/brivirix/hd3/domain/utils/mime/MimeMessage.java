/*
 * Reads single header fields through MimeHeader.getFirst and maps the Sensitivity text to the EAS
 * integer codes.
 */
package com.brivirix.hd3.domain.utils.mime;

/** Reads single RFC 822 header fields from a parsed header block. */
public final class MimeMessage {
    private MimeMessage() {
    }

    public static String getMessageId(MimeHeader header) {
        return header.getFirst("Message-ID");
    }

    public static String getInReplyTo(MimeHeader header) {
        return header.getFirst("In-Reply-To");
    }

    /** EAS sensitivity: 1 Personal, 2 Private, 3 Company-Confidential, else 0. */
    public static int getSensitivity(MimeHeader header) {
        String v = header.getFirst("Sensitivity");
        if (v == null) {
            return 0;
        }
        // Trimming plus equalsIgnoreCase lets " private " map to 2; any other text, such as
        // "Normal", falls through to 0.
        v = v.trim();
        if (v.equalsIgnoreCase("Personal")) {
            return 1;
        } else if (v.equalsIgnoreCase("Private")) {
            return 2;
        } else if (v.equalsIgnoreCase("Company-Confidential")) {
            return 3;
        }
        return 0;
    }
}
