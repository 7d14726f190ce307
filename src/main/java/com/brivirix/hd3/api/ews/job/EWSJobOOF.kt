/*
 * Reads or writes the account's Exchange out-of-office settings, depending on the method. A GET
 * maps the server's OofSettings into an OOFContent kept in oofContentResult; any other method maps
 * the supplied entity back into OofSettings and sends it. The audience flags and the states map
 * both ways, so a value that is read and written again keeps its meaning: for example, Known is
 * read as external 0 and internal 1, which is sent back as Known. Times are turned into RFC 3339
 * strings on read and parsed back into dates on write.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.api.base.ops.SettingOperation
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.debug.NPDebug
import com.brivirix.hd3.domain.entity.AccountEntity
import com.brivirix.hd3.domain.entity.OOFContentEntity
import com.brivirix.hd3.domain.model.OOFContent
import com.brivirix.hd3.domain.utils.DateTimeUtils

import java.util.Date
import java.util.TimeZone

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.OofExternalAudience
import microsoft.exchange.webservices.data.core.enumeration.property.OofState
import microsoft.exchange.webservices.data.misc.availability.OofReply
import microsoft.exchange.webservices.data.misc.availability.TimeWindow
import microsoft.exchange.webservices.data.property.complex.availability.OofSettings

class EWSJobOOF(val method: SettingOperation.Method,
                val data: OOFContentEntity?,
                val account: AccountEntity,
                context: Context,
                notifier: CommandNotifier,
                factory: DomainFactory)
    : EWSGeneralJob(context, EWSCommandBase.EWSCommand.OUT_OF_OFFICE, notifier, factory) {

    /**
     * Filled only by a successful GET; a write run leaves it as it was.
     */
    var oofContentResult: OOFContentEntity? = null

    override fun runTask(service: ExchangeService): EWSTaskResult? {

        // Any method other than GET takes the write branch.
        if (method == SettingOperation.Method.GET) {
            val oof: OofSettings? = service.getUserOofSettings(account.emailAddress)
            // No settings from the server means failure, and oofContentResult stays unset.
            oof ?: return EWSSimpleTaskResult.failed()
            oofContentResult = OOFContent().apply {
                // Only the audience decides the three flags: All turns all three on, Known turns
                // on only the internal one, and None or any other value clears them all.
                when (oof.externalAudience) {
                    OofExternalAudience.All -> {
                        externalEnabled = 1
                        internalEnabled = 1
                        externalUnknownEnabled = 1
                    }

                    OofExternalAudience.Known -> {
                        externalEnabled = 0
                        internalEnabled = 1
                        externalUnknownEnabled = 0
                    }

                    else -> {
                        externalEnabled = 0
                        internalEnabled = 0
                        externalUnknownEnabled = 0
                    }
                }

                this.externalReplyMessage = oof.externalReply?.message
                // Both body types are fixed at 2, whatever the server's replies contain.
                externalBodyType = 2
                internalReplyMessage = oof.internalReply?.message
                internalBodyType = 2

                // A state outside the three known values stops through NPDebug.shouldNotBeHere
                // instead of falling back to a default.
                oofState = when (oof.state) {
                    OofState.Enabled -> com.brivirix.hd3.domain.status.OofState.GLOBAL.value
                    OofState.Disabled -> com.brivirix.hd3.domain.status.OofState.DISABLED.value
                    OofState.Scheduled -> com.brivirix.hd3.domain.status.OofState.TIME_BASED.value
                    else -> throw NPDebug.shouldNotBeHere()
                }

                // A missing duration gives null for both times instead of failing.
                startTime = oof.duration?.startTime.to3339Format()
                endTime = oof.duration?.endTime.to3339Format()

            }
            return EWSSimpleTaskResult.success()

        } else {
            // Writing needs content; without it, nothing is sent and the job reports failure.
            val oofContent: OOFContentEntity = data ?: return EWSSimpleTaskResult.failed()
            val oofSettings = OofSettings().apply {
                // Every value other than GLOBAL and DISABLED, including TIME_BASED, is sent as
                // Scheduled.
                state = when (oofContent.oofState) {
                    com.brivirix.hd3.domain.status.OofState.GLOBAL.value -> OofState.Enabled
                    com.brivirix.hd3.domain.status.OofState.DISABLED.value -> OofState.Disabled
                    else -> OofState.Scheduled
                }
                externalReply = OofReply().apply {
                    message = oofContent.externalReplyMessage
                }
                internalReply = OofReply().apply {
                    message = oofContent.internalReplyMessage
                }
                // externalUnknownEnabled is not consulted. External 1 with internal 0 matches
                // neither test and sends None, as does 0 with 0.
                externalAudience = if (oofContent.externalEnabled == 1 && oofContent.internalEnabled == 1) {
                    OofExternalAudience.All
                } else if (oofContent.externalEnabled == 0 && oofContent.internalEnabled == 1) {
                    OofExternalAudience.Known
                } else {
                    OofExternalAudience.None
                }

                // The schedule window is sent only when both ends are given
                if (!oofContent.startTime.isNullOrBlank() && !oofContent.endTime.isNullOrBlank()) {
                    duration = TimeWindow().apply {
                        startTime = Date(DateTimeUtils.parseEmailDateTimeToMillis(oofContent.startTime))
                        endTime = Date(DateTimeUtils.parseEmailDateTimeToMillis(oofContent.endTime))
                    }
                }
            }
            // Errors from this call are not caught here and reach the caller; success is reported
            // only after it returns.
            service.setUserOofSettings(account.emailAddress, oofSettings)
            return EWSSimpleTaskResult.success()
        }
    }

}

/**
 * Converts a date that may be null into an RFC 3339 string in the device's default time zone,
 * passing null through unchanged.
 */
private fun Date?.to3339Format(): String? {
    return this?.let {
        DateTimeUtils.millisToDateTime3339(it.time, TimeZone.getDefault(), true)
    }
}
