/*
 * Builds the Email children of a message: categories, the follow-up flag, and a meeting request
 * with its own recurrence. FlagElement and MeetingRequestElement factories take every child as raw
 * text and turn null into null. The recurrence arrives already built from
 * RecurrenceElement.createInstance. Rendering comes entirely from Element, so each field name,
 * minus its "m", is the tag that appears.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Email namespace: categories, follow-up flag, meeting request and its recurrence. */
public final class Email {

    private Email() {
    }

    public static class CategoriesElement extends Element {
        public CategoryElement[] mCategory;

        /**
         * The array is stored without a copy; null entries are skipped when rendering.
         */
        public static CategoriesElement createInstance(CategoryElement[] categories) {
            CategoriesElement e = new CategoriesElement();
            e.mCategory = categories;
            return e;
        }
    }

    public static class CategoryElement extends StringElement {
        public CategoryElement(String value) {
            super(value);
        }

        /**
         * A separate type from the Calendar and Contacts categories, though it renders with the
         * same "Category" tag.
         */
        public static CategoryElement createInstance(String name) {
            return name == null ? null : new CategoryElement(name);
        }
    }

    /**
     * Follow-up flag. Status 0 cleared, 1 complete, 2 active (a null mStatus clears the flag);
     * mUTCEndDate is the UTC due date; mReminderSet is 1 or 0.
     */
    public static class FlagElement extends Element {
        public StringElement mSubject;
        public StringElement mStatus;
        public StringElement mFlagType;
        public DateTimeElement mCompleteTime;
        public DateTimeElement mDateCompleted;
        public DateTimeElement mStartDate;
        public DateTimeElement mDueDate;
        public DateTimeElement mUTCStartDate;
        public DateTimeElement mUTCEndDate;
        public Integer mReminderSet;
        public DateTimeElement mReminderTime;
        public DateTimeElement mOrdinalDate;
        public StringElement mSubOrdinalDate;

        public static FlagElement createInstance(String subject, String status, String flagType,
                String completeTime, String dateCompleted, String startDate, String dueDate, String utcStartDate,
                String utcDueDate, String reminderSet, String reminderTime, String ordinalDate,
                String subOrdinalDate) {
            FlagElement e = new FlagElement();
            e.mSubject = StringElement.createInstance(subject);
            // Status is a plain StringElement with no constants, so any text is kept as given.
            e.mStatus = StringElement.createInstance(status);
            e.mFlagType = StringElement.createInstance(flagType);
            e.mCompleteTime = DateTimeElement.createInstance(completeTime);
            e.mDateCompleted = DateTimeElement.createInstance(dateCompleted);
            e.mStartDate = DateTimeElement.createInstance(startDate);
            e.mDueDate = DateTimeElement.createInstance(dueDate);
            e.mUTCStartDate = DateTimeElement.createInstance(utcStartDate);
            // The utcDueDate argument fills mUTCEndDate, whose tag renders as UTCEndDate.
            e.mUTCEndDate = DateTimeElement.createInstance(utcDueDate);
            // Stored as an Integer rather than an element, so it renders through its toString, as
            // in <ReminderSet>1</ReminderSet>. The text is converted here, when the flag is built,
            // through IntegerElement.intValue().
            e.mReminderSet = reminderSet == null ? null : new IntegerElement(reminderSet).intValue();
            e.mReminderTime = DateTimeElement.createInstance(reminderTime);
            e.mOrdinalDate = DateTimeElement.createInstance(ordinalDate);
            e.mSubOrdinalDate = StringElement.createInstance(subOrdinalDate);
            return e;
        }
    }

    public static class RecurrenceElement extends BaseRecurrenceElement {
        public static RecurrenceElement createInstance(String type, String occurrences, String interval,
                String dayOfWeek, String dayOfMonth, String weekOfMonth, String monthOfYear, String until,
                String calendarType, String isLeapMonth, String firstDayOfWeek) {
            // Same children as the Calendar recurrence, but a distinct type, which is the one
            // MeetingRequestElement.mRecurrence holds.
            RecurrenceElement e = new RecurrenceElement();
            e.set(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, until,
                    calendarType, isLeapMonth, firstDayOfWeek);
            return e;
        }
    }

    /**
     * The meeting of a meeting message. InstanceType 0 single, 1 master, 2 occurrence, 3 exception;
     * busy status and sensitivity as in Calendar; MeetingMessageType 1 request .. 6 delegator copy.
     */
    public static class MeetingRequestElement extends Element {
        public IntegerElement mAllDayEvent;
        public DateTimeElement mStartTime;
        public DateTimeElement mDtStamp;
        public DateTimeElement mEndTime;
        public EnumerationElement mInstanceType;
        public StringElement mLocation;
        public StringElement mOrganizer;
        public DateTimeElement mRecurrenceId;
        public IntegerElement mReminder;
        public BooleanElement mResponseRequested;
        public RecurrenceElement mRecurrence;
        public EnumerationElement mSensitivity;
        public EnumerationElement mBusyStatus;
        public StringElement mTimeZone;
        public StringElement mGlobalObjId;
        public StringElement mUid;
        public EnumerationElement mMeetingMessageType;

        public static MeetingRequestElement createInstance(String allDayEvent, String startTime, String dtStamp,
                String endTime, String instanceType, String location, String organizer, String recurrenceId,
                String reminder, String responseRequested, RecurrenceElement recurrence, String sensitivity,
                String busyStatus, String timeZone, String globalObjId, String uid, String meetingMessageType) {
            MeetingRequestElement e = new MeetingRequestElement();
            e.mAllDayEvent = IntegerElement.createInstance(allDayEvent);
            e.mStartTime = DateTimeElement.createInstance(startTime);
            e.mDtStamp = DateTimeElement.createInstance(dtStamp);
            e.mEndTime = DateTimeElement.createInstance(endTime);
            e.mInstanceType = EnumerationElement.createInstance(instanceType);
            e.mLocation = StringElement.createInstance(location);
            e.mOrganizer = StringElement.createInstance(organizer);
            e.mRecurrenceId = DateTimeElement.createInstance(recurrenceId);
            e.mReminder = IntegerElement.createInstance(reminder);
            e.mResponseRequested = BooleanElement.createInstance(responseRequested);
            // Passed in already built; null leaves the Recurrence tag out.
            e.mRecurrence = recurrence;
            // Unlike Calendar's ExceptionElement, sensitivity and busy status here are plain
            // enumerations, so unknown codes are kept rather than dropped.
            e.mSensitivity = EnumerationElement.createInstance(sensitivity);
            e.mBusyStatus = EnumerationElement.createInstance(busyStatus);
            e.mTimeZone = StringElement.createInstance(timeZone);
            e.mGlobalObjId = StringElement.createInstance(globalObjId);
            e.mUid = StringElement.createInstance(uid);
            e.mMeetingMessageType = EnumerationElement.createInstance(meetingMessageType);
            return e;
        }
    }
}
