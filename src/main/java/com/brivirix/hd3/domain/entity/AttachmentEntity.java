/*
 * Mutable view of a stored attachment row that links it to its message and account. It holds the
 * attachment's name, MIME type, size, encoding, flags and EWS identifiers. Its content can come
 * from a content URI, from inline bytes or from a cached file.
 */
package com.brivirix.hd3.domain.entity;

/** A stored attachment row (from AttachmentRepository). */
public interface AttachmentEntity {
    long getId();

    long getMessageKey();

    void setMessageKey(long messageKey);

    long getSize();

    void setSize(long size);

    String getFileName();

    void setFileName(String fileName);

    String getMimeType();

    void setMimeType(String mimeType);

    /** EWS file reference (EWSAttachmentUtils.FileReference); "" for server attachments. */
    String getLocation();

    void setLocation(String location);

    String getContentId();

    void setContentId(String contentId);

    void setInline(boolean inline);

    void setEncoding(String encoding);

    void setAccountKey(long accountKey);

    void setFlags(int flags);

    void setEwsAttachmentId(String ewsAttachmentId);

    String getContentUri();

    byte[] getContentBytes();

    String getCachedFileUri();
}
