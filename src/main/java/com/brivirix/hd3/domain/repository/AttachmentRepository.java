/*
 * Attachment storage: creating, saving and reading rows by id or by message, changing file name
 * and MIME type, and deleting the attachment files of an account's mailbox.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;

public interface AttachmentRepository {
    /**
     * Returns a row that is not saved yet; save gives it its id.
     */
    AttachmentEntity createEmptyAttachment();

    /** Saves the row and assigns its id. */
    void save(AttachmentEntity attachment);

    AttachmentEntity getAttachment(long id);

    AttachmentEntity[] getAttachmentWithMessageId(long messageId);

    void updateFileNameAndMimeType(long attachmentId, String fileName, String mimeType);

    void deleteAllAttachmentFile(AccountEntity account, long mailboxId);
}
