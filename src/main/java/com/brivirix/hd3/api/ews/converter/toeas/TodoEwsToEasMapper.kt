/*
 * Exposes an EWS Task's properties as EAS Tasks elements, one getter per element, each computed
 * afresh from the wrapped item on every read. Every getter runs through safe, so a property the
 * service did not load comes back as null instead of failing the whole conversion. Dates come in
 * two forms: utc passes the instant through dateToString, while local rewrites it as an all-day
 * time for its calendar date in the device's default time zone.
 */
package com.brivirix.hd3.api.ews.converter.toeas

import com.brivirix.hd3.api.base.protocol.namespace.BooleanElement
import com.brivirix.hd3.api.base.protocol.namespace.DateTimeElement
import com.brivirix.hd3.api.base.protocol.namespace.StringElement
import com.brivirix.hd3.api.base.protocol.namespace.Tasks
import com.brivirix.hd3.api.ews.model.EWSRecurrence
import com.brivirix.hd3.domain.utils.DateTimeUtils

import java.util.Date
import java.util.TimeZone

import microsoft.exchange.webservices.data.core.enumeration.property.Importance
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException
import microsoft.exchange.webservices.data.core.service.item.Task

/**
 * Reads an EWS Task as the EAS Tasks elements. A property that is absent or not loaded gives null.
 */
class TodoEwsToEasMapper(private val item: Task) {

    /**
     * Null or empty categories both give null, so no empty Categories element is emitted.
     */
    val categories: Tasks.CategoriesElement?
        get() = safe {
            val values = item.categories?.toList().orEmpty()
            if (values.isEmpty()) null
            else Tasks.CategoriesElement.createInstance(values.map { Tasks.CategoryElement(it) }.toTypedArray())
        }

    /**
     * A null completion flag gives null; true and false become "1" and "0" via booleanOf.
     */
    val complete: BooleanElement?
        get() = safe { item.isComplete?.let { booleanOf(it) } }

    val dateCompleted: DateTimeElement?
        get() = safe { utc(item.completeDate) }

    /** Local due date: its calendar date on this device, as EAS writes local task dates. */
    val dueDate: DateTimeElement?
        get() = safe { local(item.dueDate) }

    /**
     * Same due date as dueDate, but as the exact instant rather than the local calendar date.
     */
    val utcDueDate: DateTimeElement?
        get() = safe { utc(item.dueDate) }

    val startDate: DateTimeElement?
        get() = safe { local(item.startDate) }

    val utcStartDate: DateTimeElement?
        get() = safe { utc(item.startDate) }

    val importance: Tasks.ImportanceElement?
        get() = safe {
            // Normal, null and any other value all map to NORMAL; only Low and High are told
            // apart.
            when (item.importance) {
                Importance.Low -> Tasks.ImportanceElement.LOW
                Importance.High -> Tasks.ImportanceElement.HIGH
                else -> Tasks.ImportanceElement.NORMAL
            }
        }

    val isRecurring: BooleanElement?
        get() = safe { item.isRecurring?.let { booleanOf(it) } }

    val recurrence: Tasks.RecurrenceElement?
        get() = safe { EWSRecurrence().createRecurrenceElementFrom(item) }

    val reminderSet: BooleanElement?
        get() = safe { booleanOf(item.isReminderSet) }

    /**
     * The reminder time is reported only while the reminder flag is set, so a reminderDueBy left
     * on an unset reminder is not sent.
     */
    val reminderTime: DateTimeElement?
        get() = safe { if (item.isReminderSet) utc(item.reminderDueBy) else null }

    val sensitivity: Tasks.SensitivityElement?
        get() = safe {
            when (item.sensitivity) {
                Sensitivity.Personal -> Tasks.SensitivityElement.PERSONAL
                Sensitivity.Private -> Tasks.SensitivityElement.PRIVATE
                Sensitivity.Confidential -> Tasks.SensitivityElement.CONFIDENTIAL
                else -> Tasks.SensitivityElement.NORMAL
            }
        }

    val subject: StringElement?
        get() = safe { StringElement.createInstance(item.subject) }

    /** The EWS task status as its ordinal (read back by EWSTodoParam.setTaskStatus). */
    val extraTask: Tasks.ExtraTaskElement?
        get() = safe { item.status?.let { Tasks.ExtraTaskElement.createInstance(it.ordinal.toString()) } }

    private fun booleanOf(value: Boolean) = BooleanElement(if (value) "1" else "0")

    private fun utc(date: Date?) = DateTimeElement.createInstance(dateToString(date))

    /**
     * A null date gives null; otherwise the instant becomes the all-day calendar time in the
     * default time zone and is formatted by convertToEasDateTime3339.
     */
    private fun local(date: Date?) = date?.let {
        DateTimeElement(DateTimeUtils.convertToEasDateTime3339(
            DateTimeUtils.getUtcAllDayCalendarTime(it.time, TimeZone.getDefault())))
    }

    /**
     * Only ServiceLocalException is swallowed; any other exception still reaches the caller of the
     * getter.
     */
    private inline fun <T> safe(block: () -> T?): T? {
        return try {
            block()
        } catch (e: ServiceLocalException) {
            null
        }
    }
}
