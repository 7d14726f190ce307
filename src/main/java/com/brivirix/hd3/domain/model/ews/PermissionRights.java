/*
 * EWS folder right flags, tested as an EnumSet.
 */
package com.brivirix.hd3.domain.model.ews;

import java.util.EnumSet;

/** EWS effective rights on a folder. */
public enum PermissionRights {
    None, CreateAssociated, CreateContents, CreateHierarchy, Delete, Modify, Read, ViewPrivateItems, ViewTimeOnly;

    /** True for null, empty, or only None. */
    public static boolean isNone(EnumSet<PermissionRights> rights) {
        // Works by containsAll against {None}: an empty set or {None} gives true, {None, Read}
        // gives false.
        return rights == null || EnumSet.of(None).containsAll(rights);
    }
}
