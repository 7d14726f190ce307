/*
 * Sends a reply to, or forward of, an existing Exchange item, using the stored message's
 * recipients, subject, HTML body and attachments. run binds the item by id and builds the
 * response, then takes one of two paths. Without attachments it sets the body and sends at once.
 * With attachments it first rewrites inline sources in the body to cid references, then saves the
 * response as a draft, attaches the files, updates the draft and sends it. Failures are caught
 * into taskResult, which getResult returns.
 */
package com.brivirix.hd3.api.ews.task

import android.content.Context
import android.text.TextUtils

import com.google.common.collect.Sets
import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.AttachmentEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.utils.CidGenerator
import com.brivirix.hd3.domain.utils.mime.mail.Address

import java.io.ByteArrayInputStream
import java.io.InputStream

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException
import microsoft.exchange.webservices.data.core.service.item.Appointment
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.core.service.item.Item
import microsoft.exchange.webservices.data.core.service.response.ResponseMessage
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId
import microsoft.exchange.webservices.data.property.complex.Mailbox
import microsoft.exchange.webservices.data.property.complex.MessageBody

class EWSSendReplyMessage(context: Context, factory: DomainFactory,
                          private val account: AccountEntity,
                          private val msg: MessageEntity,
                          private val instanceId: String?,
                          private val itemId: String?, // ItemId
                          private val sendType: SendType) : EWSTask(context, factory) {

    /**
     * Uses EWSSendMessage's result type, so it starts with that type's nonzero default code; the
     * code becomes 0 only after a send completes.
     */
    private val taskResult = EWSSendMessage.Result()

    private val messageRepo = factory.messageRepository
    private val attachmentRepo = factory.attachmentRepository
    private val fileManager = factory.fileManager
    private val cidGen = CidGenerator()
    /**
     * Holds ids of attachments whose content id repeats an earlier one.
     * rebuildInlineAttachmentContentUri fills it, and the attachment loop skips these, so only the
     * first attachment per content id is attached.
     */
    private val duplicateAttachments: ArrayList<Long> = ArrayList()
    /**
     * Holds original content ids whose generated cid reference was not found in the rewritten
     * body; attachments with these ids are left out of the draft.
     */
    private val missingAttachments: ArrayList<String> = ArrayList()

    override fun run() {
        try {
            // The item id is preferred; instanceId is used only when itemId is null.
            val itemId = itemId ?: instanceId
            val ewsItemId = ItemId(itemId)
            val ewsItem = Item.bind(service, ewsItemId)
            // Only email messages and appointments can be answered. Any other bound item type
            // throws, and the outer catch turns that into a failed result.
            val replyMessage: ResponseMessage = when (ewsItem) {
                is EmailMessage -> {
                    when (sendType) {
                        SendType.Reply -> {
                            // false creates a reply to the sender only, not a reply to all
                            // recipients.
                            ewsItem.createReply(false)
                        }
                        SendType.Forward -> {
                            ewsItem.createForward()
                        }
                    }
                }
                is Appointment -> {
                    when (sendType) {
                        SendType.Reply -> {
                            ewsItem.createReply(false)
                        }
                        SendType.Forward -> {
                            ewsItem.createForward()
                        }
                    }
                }
                else -> {
                    throw NPDebug.shouldNotBeHere()
                }
            }

            replyMessage.run {
                // Whatever recipients the response already holds are cleared and refilled from the
                // stored message, so the stored lists fully replace those taken from the original
                // item.
                bccRecipients.apply { clear() }.addAddresses(Address.unpack(msg.bcc))
                ccRecipients.apply { clear() }.addAddresses(Address.unpack(msg.cc))
                toRecipients.apply { clear() }.addAddresses(Address.unpack(msg.to))
                subject = msg.subject ?: ""
            }
            // The HTML body is the second value of the repository's result, or empty when none is
            // stored.
            val html = messageRepo.getBodyByMessageId(msg.id)?.second ?: ""

            val attachments = attachmentRepo.getAttachmentWithMessageId(msg.id)

            // With attachments, the response is saved as a draft so that files can be added to the
            // saved item before sending; without them, it is sent directly.
            if (attachments != null && attachments.isNotEmpty()) {
                // This must run before the loop below, because it fills duplicateAttachments and
                // missingAttachments and assigns ids in cidGen, and the loop reads all three.
                val newHtml = rebuildInlineAttachmentContentUri(html, attachments)

                replyMessage.run {
                    bodyPrefix = MessageBody(BodyType.HTML, newHtml)
                }

                val draft = replyMessage.save()
                val closeables = ArrayList<InputStream>()

                attachments.forEach { attachment ->
                    val contentUri = attachment.contentUri
                    val contentId = attachment.contentId
                    // Attachments without a content uri, those recorded as missing and duplicates
                    // of an earlier content id are skipped without failing the send.
                    if (contentUri.isNullOrEmpty()) {
                        return@forEach
                    }

                    if (isMissingAttachment(contentId)) {
                        return@forEach
                    }

                    if (isDuplicateAttachment(attachment.id)) {
                        return@forEach
                    }

                    try {
                        // Falls back to the content uri when no bytes or cached file could be opened
                        val stream = (if (attachment.contentBytes != null) {
                            ByteArrayInputStream(attachment.contentBytes)
                        } else if (!attachment.cachedFileUri.isNullOrEmpty()) {
                            try {
                                fileManager.openInputStream(attachment.cachedFileUri!!)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        } else {
                            null
                        }) ?: fileManager.openInputStream(contentUri)
                        // Every opened stream is kept so that it can be closed after the draft
                        // update or when a later attachment fails.
                        stream?.apply {
                            closeables.add(this)
                        }
                        val file = draft.attachments.addFileAttachment(attachment.fileName,
                            stream)
                        // An attachment with a content id is marked inline and gets its cid
                        // through the same cidGen instance that produced the body's cid
                        // references.
                        if (!contentId.isNullOrBlank()) {
                            file.isInline = true
                            file.contentId = getNewCID(contentId)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // A reply never goes out without one of its attachments.
                        closeables.forEach { it.close() }
                        throw e
                    }
                }

                // The streams stay open across the update that stores the added attachments, and
                // are closed whether the update succeeds or throws.
                try {
                    draft.update(ConflictResolutionMode.AutoResolve)
                } finally {
                    closeables.forEach {
                        it.close()
                    }
                }

                // The sender is set to the account address. For a child account the copy goes to
                // Sent Items in that address's mailbox; otherwise it goes to the default Sent
                // Items.
                draft.from = EmailAddress(account.emailAddress)
                if (account.isChildAccount) {
                    draft.sendAndSaveCopy(
                        FolderId(WellKnownFolderName.SentItems, Mailbox(account.emailAddress)))
                } else {
                    draft.sendAndSaveCopy()
                }
                taskResult.errorCode = 0
            } else {
                replyMessage.run {
                    bodyPrefix = MessageBody(BodyType.HTML, html)
                }
                if (account.isChildAccount) {
                    replyMessage.sendAndSaveCopy(
                        FolderId(WellKnownFolderName.SentItems, Mailbox(account.emailAddress)))
                } else {
                    replyMessage.sendAndSaveCopy()
                }
                taskResult.errorCode = 0
            }
        } catch (e: Exception) {
            LogTimber.tag("EwsSendMail(SmartSend)", account.id).wtf(e)
            // Only a send-as denial replaces the default error code; any other exception keeps it,
            // and the exception itself is stored in every case.
            if (e is ServiceResponseException) {
                val response = e.response
                if (response?.errorCode == ServiceError.ErrorSendAsDenied) {
                    // send-as denied error code
                    taskResult.errorCode = 65695
                }
            }
            taskResult.exception = e
            e.printStackTrace()
        }
    }

    /**
     * Rewrites each attachment's content uri in src attributes to a cid reference and returns the
     * new HTML. Empty input is returned unchanged, and attachments lacking a content id or content
     * uri are ignored. Example: attachments A and B both have content id x, with uris u1 and u2. A
     * registers x through setNewCID and replaces src="u1"; B is recorded as a duplicate, takes its
     * cid from getNewCID(x) and replaces src="u2".
     */
    private fun rebuildInlineAttachmentContentUri(text: String,
                                                  files: Array<AttachmentEntity>): String {
        var newHtml = text
        if (!TextUtils.isEmpty(text)) {
            val checkDuplicateContentId: MutableSet<String> = Sets.newHashSet()
            files.forEach { file ->
                val contentUri = file.contentUri
                var contentId = file.contentId
                if (contentId.isNullOrEmpty()) {
                    return@forEach
                }
                if (contentUri.isNullOrEmpty()) {
                    return@forEach
                }
                if (checkDuplicateContentId.contains(contentId)) {
                    addDuplicateAttachmentList(file.id)
                    contentId = getNewCID(contentId)
                    newHtml = replaceCid(newHtml, contentId, contentUri)
                } else {
                    checkDuplicateContentId.add(contentId)
                    contentId = setNewCID(contentId)
                    newHtml = replaceCid(newHtml, contentId, contentUri)
                    // If no cid reference with the generated id appears after the rewrite, the
                    // attachment's own content id is recorded as missing.
                    if (!isReplaceSuccess(newHtml, contentId)) {
                        addMissingAttachmentLists(file.contentId)
                    }
                }
            }
        }
        return newHtml
    }

    private fun addDuplicateAttachmentList(attachmentId: Long) {
        duplicateAttachments.add(attachmentId)
    }

    private fun isDuplicateAttachment(attachmentId: Long): Boolean {
        return duplicateAttachments.contains(attachmentId)
    }

    private fun getNewCID(cid: String): String {
        return cidGen.getNewCID(cid)
    }

    private fun setNewCID(cid: String): String {
        return cidGen.setNewCID(cid)
    }

    private fun replaceCid(
        html: String, contentId: String, contentUri: String
    ): String {
        val contentIdRe = "\\s+(?i)src=\"\\Q$contentUri\\E\""
        val srcContentUri = " src=\"cid:$contentId\""
        return Regex(contentIdRe).replace(html, srcContentUri)
    }

    /**
     * Looks case-sensitively for the exact form replaceCid writes, so any matching reference
     * counts as success, including one already present before the rewrite.
     */
    private fun isReplaceSuccess(html: String, contentId: String): Boolean {
        val srcContentUri = " src=\"cid:$contentId\""
        return html.indexOf(srcContentUri) != -1
    }

    /**
     * Records an attachment whose content uri was not found in the body.
     *
     * @param contentId Content id of the unfound attachment
     */
    private fun addMissingAttachmentLists(contentId: String?) {
        if (contentId == null) {
            return
        }
        missingAttachments.add(contentId)
    }

    /**
     * Check for missing attachments
     *
     * @param contentId Content id of the attachment to check
     * @return true if the attachment was recorded as missing
     */
    private fun isMissingAttachment(contentId: String?): Boolean {
        // An empty or null content id is never reported as missing, so attachments without one are
        // not skipped here.
        var ret = false
        if (!TextUtils.isEmpty(contentId)) {
            for (cid in missingAttachments) {
                if (contentId == cid) {
                    ret = true
                    break
                }
            }
        }
        return ret
    }

    /**
     * Returns the same result object that run updates; before run it holds the default code and no
     * exception.
     */
    override fun getResult(): EWSTaskResult? {
        return taskResult
    }

    class Result : EWSTaskResult {
        override var errorCode: Int = 65632
        override var exception: Exception? = null
    }
}
