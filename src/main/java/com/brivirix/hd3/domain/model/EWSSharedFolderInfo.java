/*
 * Describes a folder of another mailbox found over EWS and turns it into the values the store
 * needs. These are a FolderId map key, EWSMailboxInfo sharing data, and an NxFolderPermission
 * built from the rights set. All fields are fixed at construction, and the shorter constructor
 * marks the folder as newly created. Public-folder rows use one fixed pseudo user id as their
 * owner address and name.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.model.ews.EWSChangeType;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;
import com.brivirix.hd3.domain.model.ews.PermissionRights;

import java.util.EnumSet;
import java.util.Objects;

/** A folder of another mailbox (shared, shortcut, free/busy or public) found over EWS. */
public class EWSSharedFolderInfo {
    /** Pseudo owner id used as address and name of public-folder rows. */
    private static final String PUBLIC_FOLDER_USER_ID = "public.folder";

    private final EWSClassType classType;
    private final String displayName;
    private final String parentFolderId;
    /** For free/busy rows: the mailbox e-mail address. */
    private final String folderUniqueId;
    private final String shareUserAddress;
    private final String sharedUserName;
    private final String shortcutName;
    private final int folderType;
    /**
     * May be null; getPermission treats a null set as no rights at all.
     */
    private final EnumSet<PermissionRights> rights;
    /**
     * Create when the object is built through the shorter constructor.
     */
    private final EWSChangeType changeType;
    /**
     * Part of the FolderId key, so the same folder id reached two ways gives two distinct keys.
     */
    private final FolderId.AssociateType associateType;
    private final boolean isPublicFolder;

    public EWSSharedFolderInfo(EWSClassType classType, String displayName, String parentFolderId,
                               String folderUniqueId, String shareUserAddress, String sharedUserName,
                               String shortcutName, int folderType, EnumSet<PermissionRights> rights,
                               FolderId.AssociateType associateType, boolean isPublicFolder) {
        // Sets changeType to Create, the case of a newly found folder.
        this(classType, displayName, parentFolderId, folderUniqueId, shareUserAddress, sharedUserName, shortcutName,
                folderType, rights, EWSChangeType.Create, associateType, isPublicFolder);
    }

    public EWSSharedFolderInfo(EWSClassType classType, String displayName, String parentFolderId,
                               String folderUniqueId, String shareUserAddress, String sharedUserName,
                               String shortcutName, int folderType, EnumSet<PermissionRights> rights,
                               EWSChangeType changeType, FolderId.AssociateType associateType,
                               boolean isPublicFolder) {
        this.classType = classType;
        this.displayName = displayName;
        this.parentFolderId = parentFolderId;
        this.folderUniqueId = folderUniqueId;
        this.shareUserAddress = shareUserAddress;
        this.sharedUserName = sharedUserName;
        this.shortcutName = shortcutName;
        this.folderType = folderType;
        this.rights = rights;
        this.changeType = changeType;
        this.associateType = associateType;
        this.isPublicFolder = isPublicFolder;
    }

    /**
     * Static accessor for the public-folder flag; info must not be null.
     */
    public static boolean isPublicFolder(EWSSharedFolderInfo info) {
        return info.isPublicFolder;
    }

    /**
     * Every public-folder row gets this same pseudo id, so all those rows share one owner.
     */
    public static String getPublicFolderUserId() {
        return PUBLIC_FOLDER_USER_ID;
    }

    public EWSClassType getClassType() {
        return classType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getParentFolderId() {
        return parentFolderId;
    }

    public String getFolderUniqueId() {
        return folderUniqueId;
    }

    public String getShareUserAddress() {
        return shareUserAddress;
    }

    public String getSharedUserName() {
        return sharedUserName;
    }

    public int getFolderType() {
        return folderType;
    }

    public EWSChangeType getChangeType() {
        return changeType;
    }

    public FolderId getFolderId() {
        // Builds a new key on each call; because equality depends on the values, not on identity,
        // the key still works in maps.
        return new FolderId(folderUniqueId, associateType);
    }

    public EWSMailboxInfo getEwsInfo() {
        // Builds a fresh EWSMailboxInfo on each call from the share address, user name, shortcut
        // name, access type and public flag.
        return new EWSMailboxInfo(shareUserAddress, sharedUserName, shortcutName, associateType, isPublicFolder);
    }

    /** Rights as a folder permission (the same read ladder as EWSJobGetPermissions; never owner). */
    public NxFolderPermission getPermission() {
        // A null rights set becomes an empty set, which gives a permission with every right false
        // and read level 0.
        final EnumSet<PermissionRights> r = rights != null ? rights : EnumSet.noneOf(PermissionRights.class);
        final int readAccessLevel;
        // The highest matching read right wins: Read together with ViewTimeOnly gives 3,
        // ViewPrivateItems alone gives 2, and ViewTimeOnly alone gives 1.
        if (r.contains(PermissionRights.Read)) {
            readAccessLevel = 3;
        } else if (r.contains(PermissionRights.ViewPrivateItems)) {
            readAccessLevel = 2;
        } else if (r.contains(PermissionRights.ViewTimeOnly)) {
            readAccessLevel = 1;
        } else {
            readAccessLevel = 0;
        }
        // CreateContents, Delete, Modify and CreateHierarchy are passed in that order. The public
        // flag passes through, and the first and seventh arguments are always false.
        return new NxFolderPermission(false, r.contains(PermissionRights.CreateContents),
                r.contains(PermissionRights.Delete), r.contains(PermissionRights.Modify),
                r.contains(PermissionRights.CreateHierarchy), isPublicFolder, false, readAccessLevel);
    }

    /** EWS folder id plus how the folder is reached; a map key. */
    public static class FolderId {
        /**
         * The access kind of the folder; isFreeBusyOnly and isReadOnly each test one of its three
         * values.
         */
        public enum AssociateType {
            AssociateFolder, ReadOnly, FreeBusy
        }

        private final String folderId;
        private final AssociateType associateType;

        public FolderId(String folderId, AssociateType associateType) {
            this.folderId = folderId;
            this.associateType = associateType;
        }

        public String getFolderId() {
            return folderId;
        }

        public boolean isFreeBusyOnly() {
            return associateType == AssociateType.FreeBusy;
        }

        public boolean isReadOnly() {
            return associateType == AssociateType.ReadOnly;
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null, so equals(null) returns false.
            if (!(o instanceof FolderId)) {
                return false;
            }
            final FolderId other = (FolderId) o;
            // Objects.equals tolerates null ids, so two keys with null ids and the same type are
            // equal.
            return Objects.equals(folderId, other.folderId) && associateType == other.associateType;
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, which keeps the hashCode contract
            // for map use.
            return Objects.hash(folderId, associateType);
        }

        @Override
        public String toString() {
            // Example: type FreeBusy with id "abc" prints "FreeBusy:abc".
            return associateType + ":" + folderId;
        }
    }
}
