/*
 * Translates EWS library enums and permission objects into the app's own domain types. Single
 * EffectiveRights and ChangeType values map one to one, the set overload maps each element into a
 * new EnumSet, and a FolderPermission is turned into the set of rights it grants.
 */
package com.brivirix.hd3.api.ews.converter

import com.brivirix.hd3.domain.model.ews.EWSChangeType
import com.brivirix.hd3.domain.model.ews.PermissionRights

import java.util.EnumSet

import microsoft.exchange.webservices.data.core.enumeration.permission.PermissionScope
import microsoft.exchange.webservices.data.core.enumeration.permission.folder.FolderPermissionReadAccess
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType
import microsoft.exchange.webservices.data.property.complex.FolderPermission

/**
 *  The EWS Type Converter.
 */
fun EffectiveRights.toPermissionRights(): PermissionRights {
    // The when has no else branch, so it compiles only while each EffectiveRights constant has a
    // case.
    return when (this) {
        EffectiveRights.None -> PermissionRights.None
        EffectiveRights.CreateAssociated -> PermissionRights.CreateAssociated
        EffectiveRights.CreateContents -> PermissionRights.CreateContents
        EffectiveRights.CreateHierarchy -> PermissionRights.CreateHierarchy
        EffectiveRights.Delete -> PermissionRights.Delete
        EffectiveRights.Modify -> PermissionRights.Modify
        EffectiveRights.Read -> PermissionRights.Read
        EffectiveRights.ViewPrivateItems -> PermissionRights.ViewPrivateItems
        EffectiveRights.ViewTimeOnly -> PermissionRights.ViewTimeOnly
    }
}

fun EnumSet<EffectiveRights>.toPermissionRights(): EnumSet<PermissionRights> {
    // A new set is built, so the receiver is left unchanged; an empty input gives an empty set.
    val items = EnumSet.noneOf(PermissionRights::class.java)
    for (e in this) {
        items.add(e.toPermissionRights())
    }

    return items
}

fun FolderPermission.toEffectivePermission(): EnumSet<PermissionRights> {
    val items = EnumSet.noneOf(PermissionRights::class.java)
    val isCreatable = canCreateItems
    val isSubCreatable = canCreateSubFolders
    // Only PermissionScope.All counts here; any other scope adds neither Delete nor Modify.
    val isDeletable = deleteItems == PermissionScope.All
    val isEditable = editItems == PermissionScope.All

    if (isCreatable) {
        items.add(PermissionRights.CreateContents)
    }

    if (isSubCreatable) {
        items.add(PermissionRights.CreateHierarchy)
    }

    if (isDeletable) {
        items.add(PermissionRights.Delete)
    }

    if (isEditable) {
        items.add(PermissionRights.Modify)
    }

    // A null readItems adds no read right. FullDetails adds Read, TimeOnly and
    // TimeAndSubjectAndLocation both add ViewTimeOnly, and any other value adds None, so None can
    // sit beside other rights.
    readItems?.let {
        val item: PermissionRights = when (it) {
            FolderPermissionReadAccess.TimeOnly -> PermissionRights.ViewTimeOnly
            FolderPermissionReadAccess.TimeAndSubjectAndLocation -> PermissionRights.ViewTimeOnly
            FolderPermissionReadAccess.FullDetails -> PermissionRights.Read
            else -> PermissionRights.None
        }

        items.add(item)
    }

    return items
}

/**
 * An exhaustive when, like the one for EffectiveRights above.
 */
fun ChangeType.toEWSChangeType(): EWSChangeType {
    return when (this) {
        ChangeType.Create -> EWSChangeType.Create
        ChangeType.Update -> EWSChangeType.Update
        ChangeType.Delete -> EWSChangeType.Delete
        ChangeType.ReadFlagChange -> EWSChangeType.ReadFlagChange
    }
}
