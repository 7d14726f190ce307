/*
 * Builds a merged free/busy string for each address in the filter over a time window given as RFC
 * 3339 text. runTask parses both bounds, widens the window by two days on each side for the server
 * request, and calls findFreeBusy once per address, appending each result to the shared result
 * object. findFreeBusy asks Exchange for the attendee's availability, merges the returned calendar
 * events and walks the caller's window in 30-minute steps, emitting one status digit per step. Any
 * exception logs the error and fails the whole task, although entries for addresses already
 * handled stay in result.
 */
package com.brivirix.hd3.api.ews.job

import android.content.Context

import com.brivirix.hd3.LogTimber
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier
import com.brivirix.hd3.api.base.protocol.namespace.ResolveRecipients.StatusElement
import com.brivirix.hd3.api.ews.command.EWSCommandBase
import com.brivirix.hd3.api.ews.task.EWSTaskResult
import com.brivirix.hd3.domain.DomainFactory
import com.brivirix.hd3.domain.model.FreeBusyResult
import com.brivirix.nfm.Time

import java.util.ArrayList
import java.util.Date

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.availability.AvailabilityData
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus
import microsoft.exchange.webservices.data.misc.availability.AttendeeInfo
import microsoft.exchange.webservices.data.misc.availability.AvailabilityOptions
import microsoft.exchange.webservices.data.misc.availability.TimeWindow
import microsoft.exchange.webservices.data.property.complex.availability.CalendarEvent

class EWSJobFreeBusy(
    val filter: Array<String>,
    val startTimeStr: String,
    val endTimeStr: String,
    context: Context,
    notifier: CommandNotifier,
    factory: DomainFactory
) :
    EWSGeneralJob(context, EWSCommandBase.EWSCommand.FREE_BUSY, notifier, factory) {
    /**
     * Entries are appended on every run and are never cleared here, so running the same job twice
     * adds a second set of entries.
     */
    var result: FreeBusyResult = FreeBusyResult()

    override fun runTask(service: ExchangeService): EWSTaskResult {
        return try {
            val startTime = Time()
            startTime.parse3339(startTimeStr)
            val endTime = Time()
            endTime.parse3339(endTimeStr)

            val timeWindow = TimeWindow(
                Date(startTime.toMillis(true)),
                Date(endTime.toMillis(true))
            )

            // The request's TimeWindow goes out as whole UTC dates that the server reads in the
            // request's time zone, so ask for two days more on each side; the digits below still
            // cover only the caller's own window.
            val requestWindow = TimeWindow(
                Date(timeWindow.startTime.time - 2 * DAY_MILLIS),
                Date(timeWindow.endTime.time + 2 * DAY_MILLIS)
            )

            // Addresses are queried one at a time, and a null from findFreeBusy is passed to the
            // result unchanged.
            for (email in filter) {
                val freeBusyData = findFreeBusy(service, email, timeWindow, requestWindow)
                result.addFreeBusyData(freeBusyData)
            }

            EWSSimpleTaskResult.success()
        } catch (e: Exception) {
            LogTimber.tag(TAG).wtf(e)
            EWSSimpleTaskResult.failed()
        }
    }

    private fun findFreeBusy(
        service: ExchangeService,
        attendee: String,
        timeWindow: TimeWindow,
        requestWindow: TimeWindow
    ): FreeBusyResult.FreeBusyData? {

        val attendees = ArrayList<AttendeeInfo>()
        attendees.add(AttendeeInfo(attendee))

        val options = AvailabilityOptions()
        val availability = service.getUserAvailability(
            attendees,
            requestWindow,
            AvailabilityData.FreeBusy,
            options
        ) ?: return null

        val freeBusyData = FreeBusyResult.FreeBusyData()
        freeBusyData["to"] = attendee

        val collection = availability.attendeesAvailability
        if (collection == null) {
            // With no attendee collection the entry carries only the address and an error status,
            // and no mergedFreeBusy value.
            freeBusyData["status"] = StatusElement.SERVER_ERROR.value()
            return freeBusyData
        }

        freeBusyData["status"] = StatusElement.SUCCESS.value()

        val events = ArrayList<CalendarEvent>()

        // Events from every returned attendee entry go into one list, though only a single
        // attendee was requested.
        for (attendeeAvailability in collection) {
            val calendarEvents = attendeeAvailability.calendarEvents ?: continue
            events.addAll(calendarEvents)
        }

        // One status digit per 30-minute slot across the time window
        val builder = StringBuilder()
        var startTime = Time()
        startTime.set(timeWindow.startTime.time)
        var end = timeWindow.endTime.time
        var current = timeWindow.startTime.time
        // The do-while emits at least one digit and includes a slot that starts exactly at the end
        // bound; 10:00 to 11:00 yields digits for 10:00, 10:30 and 11:00, three in all.
        do {
            var freeBusy: LegacyFreeBusyStatus? = null
            for (event in events) {
                val eventStartTime = event.startTime.time
                val eventEndTime = event.endTime.time
                // A slot is judged only by its start instant against each event's half-open span,
                // and the first matching event in list order wins, so overlapping events resolve
                // by order rather than by severity.
                if (eventStartTime <= current && current < eventEndTime) {
                    freeBusy = event.freeBusyStatus
                    break
                }
            }
            if (freeBusy == null) {
                // A slot with no covering event is written as 0, the same digit used for Free and
                // NoData.
                builder.append('0')
            } else {
                val statusDigit = when (freeBusy) {
                    LegacyFreeBusyStatus.Free -> "0"
                    LegacyFreeBusyStatus.Tentative -> "1"
                    LegacyFreeBusyStatus.Busy -> "2"
                    LegacyFreeBusyStatus.OOF -> "3"
                    LegacyFreeBusyStatus.NoData -> "0"
                    LegacyFreeBusyStatus.WorkingElsewhere -> "4"
                }
                builder.append(statusDigit)
            }

            startTime.minute += 30
            current = startTime.toMillis(true)
        } while (current <= end)

        // Stored under the mergedFreeBusy key beside the to and status keys set earlier.
        freeBusyData["mergedFreeBusy"] = builder.toString()

        return freeBusyData
    }

    companion object {
        const val TAG = "EWSJobFreeBusy"
        /**
         * Declared as Long so the doubled offsets are computed in the same Long arithmetic as the
         * millisecond timestamps they adjust.
         */
        private const val DAY_MILLIS = 24 * 60 * 60 * 1000L
    }
}
