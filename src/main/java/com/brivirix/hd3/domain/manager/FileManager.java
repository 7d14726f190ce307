/*
 * File services for mail data: cache and temp files, saving attachment streams, deleting a
 * message's attachments or inline images, opening URIs and creating S/MIME files. Temp files come
 * back as IFile, so callers handle them through one file abstraction.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileManager {
    File getCacheDir();

    void saveAttachment(InputStream in, AttachmentEntity attachment) throws IOException;

    IFile createCacheTempFile(String prefix, String suffix);

    IFile createTempFile(String prefix, String suffix, File dir);

    void deleteInlineImageAttachment(long accountId, long messageId);

    void deleteAttachments(long accountId, long messageId);

    /** Opens a content or file URI. */
    InputStream openInputStream(String uri) throws IOException;

    SMIMEFile createSMIMEFile(MessageEntity message);
}
