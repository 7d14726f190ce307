/*
 * Moves each requested item to its destination folder, one Exchange call at a time, and passes the
 * outcomes back through the shared delegates. The delegates first build the move request. Later
 * they parse a response element that is assembled here from the results of each item. The parsed
 * status becomes the task's error code, and the delegates' result map is exposed afterwards.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.api.base.job.delegate.JobMovePIMSyncDelegates
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.exception.EWSResponseException
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MailboxEntity
import com.brivirix.hd3.domain.model.PIMInfo

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.service.item.Item
import microsoft.exchange.webservices.data.property.complex.FolderId
import microsoft.exchange.webservices.data.property.complex.ItemId

class EWSJobMovePIMSync(val items: List<PIMInfo>,
                        val dstMailBox: MailboxEntity,
                        val canRetry: Boolean,
                        val mailboxKind: Int,
                        val account: AccountEntity,
                        context: Context,
                        notifier: CommandNotifier,
                        factory: DomainFactory)
    : EWSGeneralJob(context, EWSCommandBase.EWSCommand.MOVE_ITEMS, notifier, factory) {

    private val delegates = JobMovePIMSyncDelegates(context, notifier, account, items,
        dstMailBox, canRetry, mailboxKind, factory)

    override fun runTask(service: ExchangeService): EWSTaskResult? {
        // The cast assumes the delegates build a MoveItemsElement for this job; any other type
        // throws ClassCastException before any item is moved.
        val element = delegates.makeElement() as MoveItemsElement
        // Moved item per source message id; null when the move failed
        val results = LinkedHashMap<String, Item?>()
        // The map keeps insertion order, so responses follow the request order; a source id listed
        // twice keeps only its last outcome and gets one response.
        element.mMove.forEach { move ->
            try {
                val item = service.moveItem(ItemId(move.mSrcMsgId.value()), FolderId(move.mDstFldId.value()))
                results[move.mSrcMsgId.value()] = item
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed move is recorded instead of rethrown, so the remaining moves still run
                // and this one is later reported as FAILURE.
                results[move.mSrcMsgId.value()] = null
            }
        }

        val responses: MutableList<ResponseElement> = ArrayList()

        for (srcMsgId in results.keys) {
            val item = results[srcMsgId]
            // If building a response throws, that id gets no response at all and the error is only
            // printed.
            try {
                if (item == null) {
                    responses.add(ResponseElement.createInstance(StatusElement.FAILURE, srcMsgId, null))

                } else {
                    // Reports the moved item's own unique id next to the source id it came from.
                    responses.add(ResponseElement.createInstance(StatusElement.SUCCESS, srcMsgId, item.id.uniqueId))
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }


        val status: Int

        try {
            // Any parse error is wrapped as EWSResponseException; otherwise the returned status
            // becomes errorCode unchanged.
            status = delegates.parseElement(MoveItemsElement.createInstance(responses))
        } catch (e: Exception) {
            throw EWSResponseException(e)
        }
        return EWSSimpleTaskResult().apply {
            errorCode = status
        }
    }

    /**
     * Read straight from the delegates, so it reflects whatever parseElement left in them during
     * runTask.
     */
    val result: HashMap<String, Boolean>
        get() = delegates.result
}
