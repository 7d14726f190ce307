/*
 * Carries the appointment fields to send for an add or update, on top of the subject, body,
 * categories and attachment lists inherited from EWSItemParam. Every field is a boxed type, an
 * object or an array that stays null until set, so a caller can tell an unset value from false or
 * zero. Getters return the stored reference unchanged.
 */
package com.brivirix.hd3.api.ews.task.model;

import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

import org.joda.time.DateTime;

/**
 * Fields are package-private, so code in this package can read them directly without the getters.
 */
public class EWSAppointmentParam extends EWSItemParam {
    String iCalUid;
    /**
     * Boxed Boolean: isAllDayEvent returns null, not false, when the value was never set, so
     * unboxing the result directly throws NullPointerException.
     */
    Boolean allDayEvent;
    /**
     * Joda-Time DateTime values, held as given; nothing here checks that endTime comes after
     * startTime.
     */
    DateTime startTime;
    DateTime endTime;
    String location;
    LegacyFreeBusyStatus busyStatus;
    /**
     * Minutes as an Integer, so null means unset while 0 is a real value.
     */
    Integer reminderMinutesBeforeStart;
    Boolean responseRequested;
    Boolean allowNewTimeProposal;
    /**
     * The three attendee arrays are stored by reference, so changing an array after setting it
     * changes what this param holds.
     */
    Attendee[] requiredAttendees;
    Attendee[] optionalAttendees;
    Attendee[] resources;
    /**
     * EWS recurrence pattern; it stays null when none was set.
     */
    Recurrence recurrence;

    public EWSAppointmentParam() {
    }

    public String getICalUid() {
        return iCalUid;
    }

    public void setICalUid(String iCalUid) {
        this.iCalUid = iCalUid;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(DateTime startTime) {
        this.startTime = startTime;
    }

    public DateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(DateTime endTime) {
        this.endTime = endTime;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public LegacyFreeBusyStatus getBusyStatus() {
        return busyStatus;
    }

    public void setBusyStatus(LegacyFreeBusyStatus busyStatus) {
        this.busyStatus = busyStatus;
    }

    public Integer getReminderMinutesBeforeStart() {
        return reminderMinutesBeforeStart;
    }

    public void setReminderMinutesBeforeStart(Integer reminderMinutesBeforeStart) {
        this.reminderMinutesBeforeStart = reminderMinutesBeforeStart;
    }

    public Boolean isResponseRequested() {
        return responseRequested;
    }

    public void setResponseRequested(Boolean responseRequested) {
        this.responseRequested = responseRequested;
    }

    public Boolean isAllowNewTimeProposal() {
        return allowNewTimeProposal;
    }

    public void setAllowNewTimeProposal(Boolean allowNewTimeProposal) {
        this.allowNewTimeProposal = allowNewTimeProposal;
    }

    public Boolean isAllDayEvent() {
        return allDayEvent;
    }

    public void setAllDayEvent(Boolean allDayEvent) {
        this.allDayEvent = allDayEvent;
    }

    public Recurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }

    public Attendee[] getRequiredAttendees() {
        return requiredAttendees;
    }

    public void setRequiredAttendees(Attendee[] requiredAttendees) {
        this.requiredAttendees = requiredAttendees;
    }

    public Attendee[] getOptionalAttendees() {
        return optionalAttendees;
    }

    public void setOptionalAttendees(Attendee[] optionalAttendees) {
        this.optionalAttendees = optionalAttendees;
    }

    public Attendee[] getResources() {
        return resources;
    }

    public void setResources(Attendee[] resources) {
        this.resources = resources;
    }
}
