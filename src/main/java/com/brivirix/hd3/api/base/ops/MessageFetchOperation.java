/*
 * Besides the fetch, exposes two files through getFile and getEncryptFile, both declared never
 * null, so callers need no null check on them.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches a whole message into a file; returns a status code.
 */
public interface MessageFetchOperation {
    int performSync(@NotNull MessageEntity message);

    @NotNull
    IFile getEncryptFile();

    @NotNull
    IFile getFile();
}
