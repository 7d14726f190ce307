/*
 * Reads one Exchange message's raw MIME content, parses its header block and saves the extracted
 * header fields on the matching local message. runTask binds the item by its server id, hands the
 * bytes to the EML manager for header parsing, pulls the message id, in-reply-to and sensitivity
 * out of the parsed header, and writes them with the full header text through the message
 * repository. A missing item, missing MIME content or empty header ends the task as failed before
 * anything is written.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.manager.EmlManager
import com.brivirix.hd3.domain.model.MimeHeaderItem
import com.brivirix.hd3.domain.repository.MessageRepository
import com.brivirix.hd3.domain.utils.mime.MimeMessage

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.service.item.Item
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema
import microsoft.exchange.webservices.data.property.complex.ItemId

class EWSJobFetchMessageHeader(
    context: Context,
    notifier: CommandNotifier,
    factory: DomainFactory,
    val account: AccountEntity,
    val mailbox: MailboxEntity,
    val message: MessageEntity
) :
    EWSGeneralJob(context, EWSCommandBase.EWSCommand.FETCH_ITEM, notifier, factory) {
    private val messageRepo: MessageRepository = factory.getMessageRepository()
    private val emlManager: EmlManager = factory.getEmlManager()

    override fun runTask(service: ExchangeService): EWSTaskResult? {
        // Only the item id plus the full MIME content is requested, so the header comes from the
        // raw message bytes rather than from parsed item properties.
        val propertySet = PropertySet(BasePropertySet.IdOnly)
        propertySet.add(EmailMessageSchema.MimeContent)

        val itemId = ItemId(message.serverId)
        val item = Item.bind(service, itemId, propertySet) ?: return EWSSimpleTaskResult.failed()

        val mimeContent = item.mimeContent ?: return EWSSimpleTaskResult.failed()
        val content = mimeContent.content ?: return EWSSimpleTaskResult.failed()
        // The downloaded bytes are wrapped as an in-memory stream so the header parser reads from
        // the buffer without touching disk.
        val header = emlManager.getMessageHeader(BufferedInputStream(ByteArrayInputStream(content)))
        // An empty header counts as failure, so a message is never updated with blank header data.
        if (header.size() == 0) {
            return EWSSimpleTaskResult.failed()
        }

        val rawMessageId = MimeMessage.getMessageId(header)
        // The trim predicate strips leading and trailing characters at or below the space
        // character, control characters included; a missing id stays null.
        val messageId = rawMessageId?.trim { it <= ' ' }
        val inReplyTo = MimeMessage.getInReplyTo(header)
        val sensitivity: Int = MimeMessage.getSensitivity(header)
        // The whole header is also kept as text alongside the individual fields extracted above.
        val headerString = header.writeToString()

        // The same trimmed message id fills both of the first two fields.
        val headerItem = MimeHeaderItem(messageId, messageId, inReplyTo, sensitivity, headerString)
        // The update is keyed by the local message id, not the Exchange server id used for
        // binding.
        messageRepo.updateMessageHeader(message.id, headerItem)

        return EWSSimpleTaskResult.success()
    }
}
