/*
 * Renames a folder on the server and, when the server confirms, the matching local mailbox record
 * as well. The folder is bound first, and the bound object is sent back with only its display name
 * changed. A rejection from the server is logged and turned into a task result by
 * folderManageTaskResult, while other exceptions leave this method.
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
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.property.complex.FolderId

class EWSJobRenameFolder(context: Context,
                         notifier: CommandNotifier,
                         factory: DomainFactory,
                         val account: AccountEntity,
                         val mailbox: MailboxEntity,
                         val displayName: String)
    : EWSGeneralJob(context, EWSCommandBase.EWSCommand.FOLDER_MANAGE, notifier, factory) {

    override fun runTask(service: ExchangeService): EWSTaskResult {
        val folderId = FolderId(mailbox.serverId)
        // A folder that cannot be bound ends the job as failed before anything is changed.
        val folder = service.safeBind(folderId) ?: return EWSSimpleTaskResult.failed()

        folder.displayName = displayName

        try {
            val responseFolder = service.updateFolder(folder)
            // The in-memory mailbox and the repository change only when the server returns a
            // folder with an id.
            if (responseFolder != null && responseFolder.id != null) {
                mailbox.displayName = displayName
                mMailboxRepository.updateDisplayName(mailbox, displayName)
            }

            // Error code 1 is returned whenever updateFolder did not throw, whether or not the
            // local record was updated.
            return EWSSimpleTaskResult(1)
        } catch (e: ServiceResponseException) {
            LogTimber.wtf(e)
            return e.folderManageTaskResult()
        }
    }
}
