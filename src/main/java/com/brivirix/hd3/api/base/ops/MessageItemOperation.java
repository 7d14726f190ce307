/*
 * Groups calls that act on a mailbox by its local id, plus one lookup by account id and server id
 * that answers with a boolean.
 */
package com.brivirix.hd3.api.base.ops;

import org.jetbrains.annotations.NotNull;

/**
 * Operations on the messages of a folder.
 */
public interface MessageItemOperation {
    int emptyFolderContents(long mailboxId, boolean deleteSubFolders);

    int moveAlways(long mailboxId, long messageId);

    boolean addMessageIfFindMessage(long accountId, @NotNull String serverId);

    int markAllAsRead(long mailboxId);
}
