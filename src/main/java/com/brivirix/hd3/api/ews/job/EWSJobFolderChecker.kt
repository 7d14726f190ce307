/*
 * Refreshes the item-read access level stored in a mailbox's folder permission from the live
 * folder rights on Exchange. runTask binds the folder by the mailbox's server id, takes the rights
 * granted to the account's email address, maps them to a numeric read level and builds a new
 * permission that copies every other flag from the stored one. The result is set on the mailbox
 * entity and persisted through the mailbox repository. A missing stored permission, an unbindable
 * folder or a folder with no permission list fails the task and leaves the stored permission
 * untouched.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.extension.getSafePermissionList
import com.brivirix.hd3.api.ews.extension.safeBind
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.model.NxFolderPermission
import com.brivirix.hd3.domain.model.ews.PermissionRights

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.property.complex.FolderId

class EWSJobFolderChecker(
    context: Context,
    notifier: CommandNotifier,
    factory: DomainFactory,
    val account: AccountEntity,
    val mailbox: MailboxEntity
) :
    EWSGeneralJob(context, EWSCommandBase.EWSCommand.SYNC_FOLDER_ITEMS, notifier, factory) {

    override fun runTask(service: ExchangeService): EWSTaskResult {
        val storedPermission = mailbox.permission
        // A stored permission is required because every flag except the read level is copied from
        // it; this job changes only that one value.
        if (storedPermission == null) {
            return EWSSimpleTaskResult.failed()
        }
        val folderId = FolderId(mailbox.serverId)
        val folder = service.safeBind(folderId, true)
        // A null result from the bind is treated as failure, with no retry.
        if (folder == null) {
            return EWSSimpleTaskResult.failed()
        }
        if (folder.permissions == null) {
            return EWSSimpleTaskResult.failed()
        }
        // Only the rights granted to this account's email address are considered, not those of
        // other users on the folder.
        val userPermissions = folder.getSafePermissionList(account.emailAddress)
        val canReadItem = userPermissions.contains(PermissionRights.Read)
        val canViewPrivate = userPermissions.contains(PermissionRights.ViewPrivateItems)

        // Item access level: 3 = read items, 2 = view private items only, 0 = none
        val permissionReadItem = if (canReadItem) {
            3
        } else if (canViewPrivate) {
            2
        } else {
            0
        }

        val newPermission = NxFolderPermission(
            storedPermission.isOwner,
            storedPermission.isCreatable,
            storedPermission.isDeletable,
            storedPermission.isEditable,
            storedPermission.isHierarchy,
            storedPermission.isPublicFolder,
            storedPermission.isChatFolder,
            permissionReadItem
        )

        // The in-memory mailbox is updated as well as the repository, so code holding this entity
        // sees the new level without reloading it.
        mailbox.permission = newPermission
        mMailboxRepository.updatePermission(mailbox, newPermission)

        return EWSSimpleTaskResult.success()
    }
}
