/*
 * Immutable snapshot of the rights on one folder, as stored by MailboxRepository.updatePermission.
 * Seven booleans cover ownership, creating, deleting, editing, hierarchy, and whether the folder
 * is public or a chat folder, and an int gives a graded read level. The constructor fixes every
 * value, the getters only read them, and toString prints each one under a short label.
 */
package com.brivirix.hd3.domain.model;

/** Rights on a folder. readAccessLevel: 0 none, 1 time only, 2 time+subject+location, 3 full read. */
public class NxFolderPermission {
    private final boolean isOwner;
    private final boolean isCreatable;
    private final boolean isDeletable;
    private final boolean isEditable;
    private final boolean isHierarchy;
    private final boolean isPublicFolder;
    private final boolean isChatFolder;
    /**
     * Nothing checks the range, so a value outside 0 to 3 is stored as given.
     */
    private final int readAccessLevel;

    /**
     * Takes eight positional arguments, seven of them booleans, in field order; the compiler
     * cannot catch two swapped flags.
     */
    public NxFolderPermission(boolean isOwner, boolean isCreatable, boolean isDeletable, boolean isEditable,
                              boolean isHierarchy, boolean isPublicFolder, boolean isChatFolder, int readAccessLevel) {
        this.isOwner = isOwner;
        this.isCreatable = isCreatable;
        this.isDeletable = isDeletable;
        this.isEditable = isEditable;
        this.isHierarchy = isHierarchy;
        this.isPublicFolder = isPublicFolder;
        this.isChatFolder = isChatFolder;
        this.readAccessLevel = readAccessLevel;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public boolean isCreatable() {
        return isCreatable;
    }

    public boolean isDeletable() {
        return isDeletable;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public boolean isHierarchy() {
        return isHierarchy;
    }

    public boolean isPublicFolder() {
        return isPublicFolder;
    }

    public boolean isChatFolder() {
        return isChatFolder;
    }

    public int getReadAccessLevel() {
        return readAccessLevel;
    }

    @Override
    public String toString() {
        // The labels are shorter than the field names, for example NxFolderPermission{owner=true,
        // create=false, delete=false, edit=false, hierarchy=false, public=false, chat=false,
        // read=3}.
        return "NxFolderPermission{owner=" + isOwner + ", create=" + isCreatable + ", delete=" + isDeletable
                + ", edit=" + isEditable + ", hierarchy=" + isHierarchy + ", public=" + isPublicFolder
                + ", chat=" + isChatFolder + ", read=" + readAccessLevel + "}";
    }
}
