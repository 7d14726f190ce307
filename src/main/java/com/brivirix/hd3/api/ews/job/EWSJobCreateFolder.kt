/*
 * Creates a mail folder on the Exchange server and records it as a local mailbox. runTask resolves
 * the parent with findParentFolderId and creates an IPF.Note folder under it. When the server
 * returns an id, it fills a new mailbox row from the constructor arguments and stores it. Success
 * is reported as errorCode 1, and a ServiceResponseException is logged and turned into a result by
 * folderManageTaskResult.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.extension.folderManageTaskResult
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.Mailbox

class EWSJobCreateFolder(context: Context,
                         notifier: CommandNotifier,
                         factory: DomainFactory,
                         val account: AccountEntity,
                         val parentServerId: String?,
                         val displayName: String,
                         val mailboxType: Int)
    : EWSGeneralJob(context, EWSCommandBase.EWSCommand.FOLDER_MANAGE, notifier, factory) {

    override fun runTask(service: ExchangeService): EWSTaskResult {
        val parentFolderId = findParentFolderId()

        val folder = microsoft.exchange.webservices.data.core.service.folder.Folder(service)
        folder.displayName = displayName
        folder.folderClass = "IPF.Note"

        try {
            val result = service.createFolder(folder, parentFolderId)

            // When the server gives back no folder or no id, nothing is stored locally, yet the
            // result is still errorCode 1.
            if (result != null && result.id != null) {
                val mailbox = mMailboxRepository.createEmptyMailbox()
                mailbox.accountKey = account.id
                mailbox.serverId = result.id.uniqueId
                // Visible only when mailboxType is below 64. For example, 12 is visible and 64 is
                // not.
                mailbox.flagVisible = mailboxType < 64
                mailbox.displayName = displayName
                mailbox.syncInterval = 0
                mailbox.type = mailboxType
                // A parent of "0" means the mailbox root, and for it no parentServerId is stored.
                if (parentServerId != "0") {
                    mailbox.parentServerId = parentServerId
                }

                mMailboxRepository.createFolder(mailbox)
            }

            return EWSSimpleTaskResult().apply {
                errorCode = 1
            }
        } catch (e: ServiceResponseException) {
            LogTimber.wtf(e)
            return e.folderManageTaskResult()
        }
    }

    /**
     * "0" selects the well-known message folder root. A positive ownerAccountKey marks the account
     * as a delegate, so the root of the mailbox named by its email address is used. Any other
     * value is wrapped directly as a server folder id.
     */
    private fun findParentFolderId(): FolderId {
        val parentFolderId: FolderId
        if (parentServerId == "0") {
            // Root of mailbox
            val isDelegate = account.ownerAccountKey > 0L
            if (isDelegate) {
                parentFolderId = FolderId(WellKnownFolderName.MsgFolderRoot, Mailbox(account.emailAddress))
            } else {
                parentFolderId = FolderId(WellKnownFolderName.MsgFolderRoot)
            }
        } else {
            parentFolderId = FolderId(parentServerId)
        }
        return parentFolderId
    }
}
