/*
 * Links each locally stored EAS mail folder to its EWS counterpart by comparing paths built from
 * display names. runTask returns early for a non-zero protocol type and when the account's sync
 * key equals the one kept in its connected info. Otherwise it loads the account's mailboxes,
 * fetches the whole folder hierarchy under the message root, and builds a name path for every
 * folder on both sides with collectFolderPath and traceParentFolders. Matched pairs of local id
 * and EWS unique id are written through the mailbox repository, and then the account's connected
 * info is updated with the returned sync state.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.model.ews.EWSClassType
import com.brivirix.hd3.domain.repository.MailboxRepository

import java.util.LinkedList
import java.util.Stack

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.property.complex.FolderId

class EWSJobConnectedEasFolders(context: Context,
                                notifier: CommandNotifier,
                                factory: DomainFactory,
                                val account: AccountEntity)
    : EWSGeneralJob(context, EWSCommandBase.EWSCommand.SYNC_FOLDER_ITEMS, notifier, factory) {

    private val mailboxRepo: MailboxRepository = mDomainFactory.mailboxRepository

    override fun runTask(service: ExchangeService): EWSTaskResult {
        if (account.protocolType != 0) {
            return EWSSimpleTaskResult.failed()
        }

        val accountConnectedEwsInfo = account.connectedEwsInfo

        // 이미 한번 검사되었던 항목.
        if (account.syncKey == accountConnectedEwsInfo?.easSyncKey) {
            return EWSSimpleTaskResult.success()
        }

        val allEasMailboxes = mailboxRepo.getMailboxReference(account.id, true).asSequence()

        // Mailboxes without a server id are dropped, and null display names become empty strings.
        // The local row id is copied onto the Folder so that a match can be written back to that
        // mailbox.
        val easFolders = allEasMailboxes
                .filter { it.serverId.isNullOrEmpty().not() }
                .map { Folder(it.parentServerId, it.serverId ?: "", it.displayName ?: "").apply {
                    id = it.id
                } }
                .toList()

        // An empty sync state makes the server return the whole hierarchy. Paths need every
        // folder, not only the changes since the saved state, so the sync always starts empty.
        val ewsSyncKey = ""

        try {
            val rootFolderId = FolderId(WellKnownFolderName.MsgFolderRoot)
            // Only ServiceResponseException is caught below, so any other exception from this call
            // or the repositories leaves runTask.
            val changes = service.syncFolderHierarchy(rootFolderId, PropertySet.FirstClassProperties, ewsSyncKey)

            // 1. locates EWS folders.
            val ewsFolders = mutableListOf<Folder>()
            for (change in changes) {
                // Changes that lack a folder, a parent id or an id are skipped.
                val folder = change.folder ?: continue
                val folderParentId = folder.parentFolderId?.uniqueId ?: continue
                val id = folder.id?.uniqueId ?: continue
                val type = EWSClassType.ofOrNull(folder.folderClass)

                // A class that EWSClassType does not recognise gives null and the folder is kept,
                // so only recognised non-email classes are skipped.
                if (type != null && type != EWSClassType.IPFEmail) {
                    continue
                }

                ewsFolders.add(Folder(folderParentId, id, folder.displayName ?: ""))
            }

            val ewsFolderPaths = collectFolderPath(ewsFolders)
            val easFolderPaths = collectFolderPath(easFolders)

            val matchResult: MutableList<Pair<Long, String>> = mutableListOf()

            // Each EWS path is matched with the first equal EAS path, so each EWS folder adds at
            // most one pair. Two EWS folders with equal paths both pair with the same EAS folder.
            ewsFolderPaths.forEach { ewsPath ->
                val easPath = easFolderPaths.firstOrNull { it == ewsPath }
                if (easPath != null) {
                    matchResult.add(Pair(easPath.folder.id, ewsPath.folder.folderId))
                }
            }

            mailboxRepo.updateConnectedEwsFolderId(matchResult)

            // This is reached only after the hierarchy call and the folder-id update succeed, so a
            // failure leaves the connected info as it was.
            mAccountRepository.updateConnectedEwsInfo(account, changes.syncState)

            return EWSSimpleTaskResult.success()
        } catch (e: ServiceResponseException) {
            LogTimber.wtf(e)
            e.printStackTrace()
        }

        return EWSSimpleTaskResult.failed()
    }

    /**
     * Returns one path per folder, in list order. Parents are looked up only within the same list,
     * so each side's paths come from its own folders.
     */
    fun collectFolderPath(ewsFolders: List<Folder>): List<FolderPath> {
        val result = mutableListOf<FolderPath>()
        for (folder in ewsFolders) {
            val parents = traceParentFolders(folder, ewsFolders)
            result.add(FolderPath(folder, parents))
        }
        return result
    }

    /**
     * Returns display names from the outermost ancestor found down to the folder itself. Example:
     * Inbox with parent id A, where A is Archive and Archive's parent is not in the list:
     * items=[Inbox], popping A prepends Archive, and popping Archive's parent matches nothing,
     * which gives [Archive, Inbox]. A null or empty parent id gives an empty list, not the
     * folder's own name.
     */
    fun traceParentFolders(folder: Folder, ewsFolders: List<Folder>): List<String> {
        val parentId = folder.parentFolderId
        if (parentId.isNullOrEmpty()) {
            return emptyList()
        }
        val items = LinkedList<String>()
        val keyStack = Stack<String?>()

        keyStack.push(parentId)
        items.add(folder.displayName)

        // The stack never holds more than one key, and the walk ends when a popped key matches no
        // folder in the list.
        while (!keyStack.isEmpty()) {
            val key =keyStack.pop()

            for (item in ewsFolders) {
                if (item.folderId == key) {
                    items.addFirst(item.displayName)

                    val nextParentId = item.parentFolderId
                    if (parentId.isNotEmpty()) {
                        keyStack.push(nextParentId)
                    }
                    break
                }
            }
        }

        return items
    }
}
