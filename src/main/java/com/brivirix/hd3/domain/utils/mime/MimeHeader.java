package com.brivirix.hd3.domain.utils.mime;

/** Parsed RFC 822 header block, as returned by EmlManager.getMessageHeader. */
public interface MimeHeader {
    /** Number of header fields; 0 when nothing was parsed. */
    int size();

    /** First value of the named field (case-insensitive), or null. */
    String getFirst(String name);

    /** The raw header block. */
    String writeToString();
}
