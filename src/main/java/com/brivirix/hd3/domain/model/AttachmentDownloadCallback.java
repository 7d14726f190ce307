/*
 * Receives an attachment download's progress: its size, status and progress value.
 */
package com.brivirix.hd3.domain.model;

public interface AttachmentDownloadCallback {
    /** status 1 = in progress. */
    void loadAttachmentStatus(long messageId, long attachmentId, long size, int status, int progress);
}
