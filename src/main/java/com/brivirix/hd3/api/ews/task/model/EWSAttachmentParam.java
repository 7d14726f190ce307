/*
 * Describes one attachment to add to or remove from an item, in one of three forms: a content URI,
 * a local file path, or a file reference string. Each short constructor fills one form and routes
 * through the nine-argument constructor, which leaves the other fields null and isInline false
 * unless they are passed.
 */
package com.brivirix.hd3.api.ews.task.model;

import com.brivirix.hd3.api.ews.EWSAttachmentUtils;

public class EWSAttachmentParam {

    private String clientId;

    private String contentUri;
    private String filePath;

    private String filename;
    private String contentId;
    private String contentType;
    private boolean isInline;

    /**
     * Has a getter but no setter, so it is fixed once the constructor runs.
     */
    private String ewsId;

    private String fileReference;

    /**
     * Exactly one of contentUri and filePath receives content: with isContentUri true, content "a"
     * gives contentUri "a" and filePath null; with false it is the reverse. contentId,
     * contentType, fileReference and ewsId stay null.
     */
    public EWSAttachmentParam(final String clientId, final boolean isContentUri,
                              final String content, final String filename,
                              final boolean isInline) {
        this(clientId, isContentUri ? content : null, isContentUri ? null : content, filename,
                null, null, isInline, null, null);
    }

    /**
     * Only fileReference is set; isInline is false and every other field is null.
     */
    public EWSAttachmentParam(final String fileReference) {
        this(null, null, null, null, null,
                null, false, fileReference, null);
    }

    /**
     * Builds the file reference from ownerId and attachmentId through
     * EWSAttachmentUtils.FileReference and also keeps attachmentId as ewsId, so of the short
     * constructors only this one sets ewsId.
     */
    public EWSAttachmentParam(final String clientId, final String ownerId, final String attachmentId) {
        this(clientId, null, null, null, null,
                null, false, new EWSAttachmentUtils.FileReference().build(ownerId, attachmentId), attachmentId);
    }

    public EWSAttachmentParam(final String clientId, final String contentUri,
                              final String filePath, final String filename,
                              final String contentId, final String contentType,
                              boolean isInline, final String fileReference, final String ewsId) {
        this.clientId = clientId;
        this.contentUri = contentUri;
        this.filePath = filePath;
        this.filename = filename;
        this.contentId = contentId;
        this.contentType = contentType;
        this.isInline = isInline;
        this.fileReference = fileReference;
        this.ewsId = ewsId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getContentUri() {
        return contentUri;
    }

    public void setContentUri(String contentUri) {
        this.contentUri = contentUri;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public boolean isInline() {
        return isInline;
    }

    public void setInline(boolean inline) {
        isInline = inline;
    }

    public String getFileReference() {
        return fileReference;
    }

    public void setFileReference(String fileReference) {
        this.fileReference = fileReference;
    }

    public String getEwsId() {
        return ewsId;
    }
}
