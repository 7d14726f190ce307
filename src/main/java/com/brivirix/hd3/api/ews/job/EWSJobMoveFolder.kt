/*
 * Moves a server folder under a new parent and, when the server returns the moved folder's id,
 * updates the local mailbox record to match. runTask binds the folder by its stored server id and
 * moves it to the parent chosen by findParentFolderId. It then updates the mailbox's server id
 * before relocating the mailbox in the repository under targetServerId with the account's sync
 * key. A folder that cannot be bound fails at once, a ServiceResponseException becomes a
 * folder-manage result, and other exception types are not caught here.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.extension.folderManageTaskResult
import com.brivirix.hd3.api.ews.extension.safeBind
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.folder.Folder
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox

class EWSJobMoveFolder(
        context: Context,
        notifier: CommandNotifier,
        factory: DomainFactory,
        val account: AccountEntity,
        val mailbox: MailboxEntity,
        val targetServerId: String?,
        val displayName: String?
) : EWSGeneralJob(context, EWSCommandBase.EWSCommand.FOLDER_MANAGE, notifier, factory) {

    override fun runTask(service: ExchangeService): EWSTaskResult {
        val folderId = FolderId(mailbox.serverId)
        val folder: Folder = service.safeBind(folderId)
                ?: return EWSSimpleTaskResult.failed()

        return try {
            val movedFolder = folder.move(findParentFolderId())
            if (movedFolder != null && movedFolder.id != null) {
                // The moved folder's id replaces the stored one before the repository move, so the
                // relocated record carries the id the server now uses.
                mMailboxRepository.updateServerId(mailbox, movedFolder.id.uniqueId)
                mMailboxRepository.moveMailbox(account, this.mailbox, targetServerId, account.syncKey)
            }

            // errorCode 1 is returned whether or not the moved folder came back with an id.
            EWSSimpleTaskResult().apply {
                errorCode = 1
            }
        } catch (ex: ServiceResponseException) {
            LogTimber.wtf(ex)
            ex.folderManageTaskResult()
        }
    }

    private fun findParentFolderId(): FolderId {
        // "0" stands for the root folder
        return if (targetServerId == "0") {
            val isDelegateAccount = account.ownerAccountKey > 0
            if (isDelegateAccount) {
                FolderId(WellKnownFolderName.MsgFolderRoot, Mailbox(account.emailAddress))
            } else {
                FolderId(WellKnownFolderName.MsgFolderRoot)
            }
        } else {
            // Any other value is used directly as the parent's server id.
            FolderId(targetServerId)
        }
    }
}
