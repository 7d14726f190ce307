/*
 * Immutable EWS details stored with a shared or public mailbox: the owner's address and name, the
 * shortcut name, how the folder is associated, and whether it is a public folder. The constructor
 * fixes every value and the getters only read them.
 */
package com.brivirix.hd3.domain.model.ews;

import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;

/** EWS details stored with a shared or public mailbox. */
public class EWSMailboxInfo {
    private final String ownerAddress;
    private final String ownerName;
    private final String shortcutName;
    /**
     * The association kind comes from EWSSharedFolderInfo.FolderId and is stored as given, null
     * included.
     */
    private final EWSSharedFolderInfo.FolderId.AssociateType associateType;
    /**
     * Kept apart from the association kind; nothing here checks that the two agree.
     */
    private final boolean publicFolder;

    public EWSMailboxInfo(String ownerAddress, String ownerName, String shortcutName,
                          EWSSharedFolderInfo.FolderId.AssociateType associateType, boolean publicFolder) {
        this.ownerAddress = ownerAddress;
        this.ownerName = ownerName;
        this.shortcutName = shortcutName;
        this.associateType = associateType;
        this.publicFolder = publicFolder;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getShortcutName() {
        return shortcutName;
    }

    public EWSSharedFolderInfo.FolderId.AssociateType getAssociateType() {
        return associateType;
    }

    public boolean isPublicFolder() {
        return publicFolder;
    }
}
