/*
 * Declares the folder changes made on the server: moving (moveRootFolder takes only a source,
 * moveFolder also a target), renaming, creating under a parent server id, and deleting. Callers
 * test the result against 1, not against 0 as the send path does.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MailboxEntity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Server folder management. Each call returns a status code (1 = success).
 */
public interface FolderManageOperation {
    int moveRootFolder(@Nullable MailboxEntity source);

    int moveFolder(@Nullable MailboxEntity source, @Nullable MailboxEntity target);

    int renameFolder(@Nullable MailboxEntity mailbox, @NotNull String newName);

    int createFolder(@Nullable String parentServerId, @NotNull String folderName);

    int deleteFolder(@Nullable MailboxEntity mailbox);
}
