/*
 * Wraps folder binding and permission reads of the EWS library so that failures become fallback
 * values instead of exceptions: safeBind returns null, the permission readers return empty lists
 * or sets, and the rights reader falls back to None. The nullable receivers let a caller chain
 * safeBind straight into the readers. folderManageTaskResult goes the other way, turning a server
 * error from a folder create, move or delete into an EAS folder status carried in a task result.
 */
package com.brivirix.hd3.api.ews.extension

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement
import com.brivirix.hd3.api.ews.converter.toEffectivePermission
import com.brivirix.hd3.api.ews.job.EWSSimpleTaskResult
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.model.ews.PermissionRights

import java.util.EnumSet

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.StandardUser
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.FolderPermission

private const val TAG = "FolderBind"

/** What a folder without readable rights reports: the server's "no rights" value. A fresh copy each time. */
val defaultEffectiveRights: EnumSet<EffectiveRights>
    get() = EnumSet.of(EffectiveRights.None)

/**
 * Binds the folder; with [withPermissions] its permission set is loaded too. Returns null on any failure.
 */
fun ExchangeService.safeBind(folderId: FolderId, withPermissions: Boolean = false): Folder? {
    return try {
        // With permissions, the first-class properties plus the permission set are requested;
        // otherwise only the id and four fields, among them the effective rights read by
        // getSafeEffectiveRights.
        val propertySet = if (withPermissions) {
            PropertySet(BasePropertySet.FirstClassProperties, FolderSchema.Permissions)
        } else {
            PropertySet(BasePropertySet.IdOnly, FolderSchema.DisplayName, FolderSchema.FolderClass,
                FolderSchema.ParentFolderId, FolderSchema.EffectiveRights)
        }
        Folder.bind(this, folderId, propertySet)
    } catch (e: Exception) {
        // Only the message is logged and the exception is swallowed, so any kind of failure,
        // network errors included, yields null.
        LogTimber.tag(TAG).w("folder bind failed [%s]", e.message)
        null
    }
}

/** The folder's permission entries; empty when the folder is null or they were not loaded. */
fun Folder?.getSafePermissionList(): List<FolderPermission> {
    return try {
        this?.permissions?.items ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }
}

/**
 * The rights of the entry for [email] (ignoring case), else of the "Default" user; empty when neither exists.
 */
fun Folder?.getSafePermissionList(email: String): EnumSet<PermissionRights> {
    val permissions = getSafePermissionList()
    // An entry whose user has no id or no SMTP address never matches, because a null address never
    // equals a non-null email.
    val permission = permissions.firstOrNull { it.userId?.primarySmtpAddress.equals(email, ignoreCase = true) }
        ?: permissions.lastOrNull { it.userId?.getstandardUser() == StandardUser.Default }
    return permission?.toEffectivePermission() ?: EnumSet.noneOf(PermissionRights::class.java)
}

/** The folder's effective rights, or [defaultEffectiveRights] when they are not available. Never null. */
fun Folder?.getSafeEffectiveRights(): EnumSet<EffectiveRights> {
    return try {
        // The set is copied, so a caller may change the result without touching the folder's own
        // set.
        this?.effectiveRights?.let { EnumSet.copyOf(it) } ?: defaultEffectiveRights
    } catch (e: Exception) {
        defaultEffectiveRights
    }
}

/**
 * Maps a folder-manage failure to an EAS folder status: 2 exists, 3 system folder, 4 not found,
 * 5 parent not found, 6 server error.
 */
fun ServiceResponseException.folderManageTaskResult(): EWSTaskResult {
    // For example, ErrorItemNotFound on a folder id still reports NOT_EXIST, and any unlisted code
    // becomes SERVER_ERROR.
    val status = when (errorCode) {
        ServiceError.ErrorFolderExists -> StatusElement.ALREADY_EXIST
        ServiceError.ErrorDeleteDistinguishedFolder,
        ServiceError.ErrorMoveDistinguishedFolder,
        ServiceError.ErrorCannotDeleteObject -> StatusElement.SYSTEM_FOLDER
        ServiceError.ErrorFolderNotFound,
        ServiceError.ErrorItemNotFound -> StatusElement.NOT_EXIST
        ServiceError.ErrorParentFolderNotFound -> StatusElement.PARENT_NOT_FOUND
        else -> StatusElement.SERVER_ERROR
    }
    return EWSSimpleTaskResult(status.enumValue(), this)
}
