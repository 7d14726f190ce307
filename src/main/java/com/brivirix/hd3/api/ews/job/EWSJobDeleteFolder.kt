/*
 * Deletes a folder by moving it on the server into the given trash folder and then removing its
 * local mailbox row. runTask binds the folder by its server id and fails at once when safeBind
 * returns null. It may rename the folder, then moves it, and deletes the local mailbox only when
 * the move returns a folder with an id. Success is errorCode 1, and a ServiceResponseException
 * goes through folderManageTaskResult.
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

class EWSJobDeleteFolder(context: Context, notifier: CommandNotifier,
                         factory: DomainFactory,
                         val account: AccountEntity,
                         val mailbox: MailboxEntity,
                         val trashMailbox: MailboxEntity,
                         val displayName: String?)
    : EWSGeneralJob(context, EWSCommandBase.EWSCommand.FOLDER_MANAGE, notifier, factory) {

    override fun runTask(service: ExchangeService): EWSTaskResult {
        val folder = service.safeBind(FolderId(mailbox.serverId)) ?: return EWSSimpleTaskResult.failed()

        try {
            // A retry after a name clash in the trash renames the folder first.
            if (displayName != null && displayName != folder.displayName) {
                folder.displayName = displayName
                folder.update()
            }
            val result = folder.move(FolderId(trashMailbox.serverId))
            // When the move gives back no folder or no id, the local mailbox is kept, yet
            // errorCode 1 is still returned.
            if (result != null && result.id != null) {
                // The account's current syncKey is passed along with the deletion.
                mMailboxRepository.deleteMailbox(account, mailbox, account.syncKey)
            }

            return EWSSimpleTaskResult().apply {
                errorCode = 1
            }

        } catch (e: ServiceResponseException) {
            LogTimber.wtf(e)
            return e.folderManageTaskResult()
        }
    }
}
