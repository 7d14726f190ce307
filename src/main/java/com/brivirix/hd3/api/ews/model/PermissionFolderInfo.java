/*
 * Holds an immutable pair of a shared folder's id and whether it is a public folder, set once in
 * the constructor and read through two getters.
 */
package com.brivirix.hd3.api.ews.model;

import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;

public class PermissionFolderInfo {

    private final EWSSharedFolderInfo.FolderId folderId;
    private final boolean isPublicFolder;

    public PermissionFolderInfo(EWSSharedFolderInfo.FolderId folderId, boolean isPublicFolder) {
        this.folderId = folderId;
        this.isPublicFolder = isPublicFolder;
    }

    public EWSSharedFolderInfo.FolderId getFolderId() {
        return folderId;
    }

    public boolean isPublicFolder() {
        return isPublicFolder;
    }
}
