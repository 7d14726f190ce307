/*
 * Queued calendar-store changes. Shared-folder additions, access-level updates and folder
 * deletions are only recorded, and they take effect when execute runs, so execute must be called
 * last.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.model.NxFolderPermission;

/** A batch of calendar-store operations, committed by execute(). */
public interface PIMOperations {
    void addEWSSharedFolder(int folderType, int color, String folderId, String parentFolderId, String displayName,
                            String sharedUserName, NxFolderPermission permission, boolean isPublicFolder,
                            String ownerEmailAddress, boolean syncEnabled);

    void updateAccessLevel(int accessLevel, String folderId);

    void deleteFolder(long mailboxId, int folderType, String serverId);

    void execute();
}
