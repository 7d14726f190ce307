/*
 * Runs one EWS request for a message through EWSJobGeneral, using a Task that binds the message by
 * its server id and reads only its id and read flag.
 */
package com.brivirix.hd3.api.ews.ops

import android.content.Context
import com.brivirix.hd3.api.ews.job.EWSJobGeneral
import com.brivirix.hd3.api.ews.job.EWSSimpleTaskResult
import com.brivirix.hd3.api.ews.task.EWSTask
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.MessageEntity
import com.brivirix.hd3.domain.http.CommandAlarm
import microsoft.exchange.webservices.data.core.PropertySet
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema
import microsoft.exchange.webservices.data.property.complex.ItemId

class EWSSampleTask(
    val context: Context,
    val account: AccountEntity,
    val message: MessageEntity,
    val domainFactory: DomainFactory
) : EWSOperations(context, account, CommandAlarm.NoAlarm(), domainFactory) {

    class Task(
        context: Context,
        factory: DomainFactory,
        val param: MessageEntity
    ) : EWSTask(context, factory), EWSTaskResult {
        /**
         * Nothing in this class changes these, so they stay 0 and null.
         */
        override var errorCode = 0
        override var exception: Exception? = null

        override fun run() {
            val propertySet = PropertySet(BasePropertySet.IdOnly)
            propertySet.add(EmailMessageSchema.IsRead)
            // The bound EmailMessage is discarded, so only whether the bind succeeds matters. A
            // failure leaves run as an exception, since nothing here catches it.
            EmailMessage.bind(service, ItemId(param.serverId), propertySet)
        }

        /**
         * Returns a new EWSSimpleTaskResult on every call, not this task's own fields.
         */
        override fun getResult(): EWSTaskResult {
            return EWSSimpleTaskResult()
        }
    }

    fun run() {
        val job = EWSJobGeneral(mContext, this, mDomainFactory, Task(context, domainFactory, message))
        // The job's return value is ignored, and exceptions from the job reach the caller.
        job.run(account, getProperties())
    }
}
