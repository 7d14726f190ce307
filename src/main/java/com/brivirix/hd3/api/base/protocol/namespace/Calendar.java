/*
 * Builds the Calendar children of an event: attendees, categories, sensitivity, recurrence and a
 * list of exceptions. Leaf factories turn null text into null. Container factories store the
 * arrays they are given as they are, so a null entry inside an array is skipped when rendering.
 * ExceptionElement combines both kinds: raw strings become leaves, while location, attendees,
 * categories and body arrive already built, as elements from this class or from AirSyncBase.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Calendar namespace: attendees, categories, sensitivity, recurrence and exceptions. */
public final class Calendar {

    private Calendar() {
    }

    /** Attendee type 1 required, 2 optional, 3 resource; status 0 unknown .. 5 not responded. */
    public static class AttendeeElement extends Element {
        public StringElement mEmail;
        public StringElement mName;
        public EnumerationElement mStatus;
        public EnumerationElement mType;

        /**
         * Status and type are plain EnumerationElements, so any code is kept, including codes
         * outside the ranges listed above.
         */
        public static AttendeeElement createInstance(String email, String name, String status, String type) {
            AttendeeElement e = new AttendeeElement();
            e.mEmail = StringElement.createInstance(email);
            e.mName = StringElement.createInstance(name);
            e.mStatus = EnumerationElement.createInstance(status);
            e.mType = EnumerationElement.createInstance(type);
            return e;
        }
    }

    public static class AttendeesElement extends Element {
        public AttendeeElement[] mAttendee;

        /**
         * The array is stored without a copy, so later changes to it show up in this element.
         */
        public static AttendeesElement createInstance(AttendeeElement[] attendees) {
            AttendeesElement e = new AttendeesElement();
            e.mAttendee = attendees;
            return e;
        }
    }

    public static class CategoriesElement extends Element {
        public CategoryElement[] mCategory;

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
         * Has its own class here apart from the other namespaces' Category types; when rendered
         * its tag comes from the field name, "Category".
         */
        public static CategoryElement createInstance(String name) {
            return name == null ? null : new CategoryElement(name);
        }
    }

    /** Sensitivity: 0 normal, 1 personal, 2 private, 3 confidential. */
    public static class SensitivityElement extends EnumerationElement {
        public static final SensitivityElement NORMAL = new SensitivityElement("0");
        public static final SensitivityElement PERSONAL = new SensitivityElement("1");
        public static final SensitivityElement PRIVATE = new SensitivityElement("2");
        public static final SensitivityElement CONFIDENTIAL = new SensitivityElement("3");

        /**
         * The private constructor means only these four instances exist, so they can be compared
         * with ==. They are shared, so an attribute set on one appears everywhere it is used.
         */
        private SensitivityElement(String value) {
            super(value);
        }

        /** The matching constant; null for null or an unknown value. */
        public static SensitivityElement createInstance(String value) {
            // The input is trimmed before matching, so " 2 " gives PRIVATE, while "4" gives null
            // and the Sensitivity tag is then dropped.
            return pick(value, NORMAL, PERSONAL, PRIVATE, CONFIDENTIAL);
        }
    }

    public static class RecurrenceElement extends BaseRecurrenceElement {
        public static RecurrenceElement createInstance(String type, String occurrences, String interval,
                String dayOfWeek, String dayOfMonth, String weekOfMonth, String monthOfYear, String until,
                String calendarType, String isLeapMonth, String firstDayOfWeek) {
            // Declares no fields of its own; everything comes from BaseRecurrenceElement.set.
            RecurrenceElement e = new RecurrenceElement();
            e.set(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, until,
                    calendarType, isLeapMonth, firstDayOfWeek);
            return e;
        }
    }

    public static class ExceptionsElement extends Element {
        public ExceptionElement[] mException;

        public static ExceptionsElement createInstance(ExceptionElement[] exceptions) {
            ExceptionsElement e = new ExceptionsElement();
            e.mException = exceptions;
            return e;
        }
    }

    /**
     * One modified or deleted occurrence; mExceptionStartTime is its original start. Absent
     * children take the series' values.
     */
    public static class ExceptionElement extends Element {
        public BooleanElement mDeleted;
        public DateTimeElement mExceptionStartTime;
        public StringElement mSubject;
        public DateTimeElement mStartTime;
        public DateTimeElement mEndTime;
        public AirSyncBase.LocationElement mNewLocation;
        public IntegerElement mAllDayEvent;
        public EnumerationElement mBusyStatus;
        public IntegerElement mReminder;
        public SensitivityElement mSensitivity;
        public EnumerationElement mMeetingStatus;
        public AttendeesElement mAttendees;
        public CategoriesElement mCategories;
        public AirSyncBase.BodyElement mBody;

        public static ExceptionElement createInstance(String deleted, String exceptionStartTime, String subject,
                String startTime, String endTime, AirSyncBase.LocationElement location, String allDayEvent,
                String busyStatus, String reminder, String sensitivity, String meetingStatus,
                AttendeesElement attendees, CategoriesElement categories, AirSyncBase.BodyElement body) {
            ExceptionElement e = new ExceptionElement();
            e.mDeleted = BooleanElement.createInstance(deleted);
            e.mExceptionStartTime = DateTimeElement.createInstance(exceptionStartTime);
            e.mSubject = StringElement.createInstance(subject);
            e.mStartTime = DateTimeElement.createInstance(startTime);
            e.mEndTime = DateTimeElement.createInstance(endTime);
            // The tag comes from the field name, so a LocationElement placed here renders as
            // NewLocation, not Location.
            e.mNewLocation = location;
            e.mAllDayEvent = IntegerElement.createInstance(allDayEvent);
            e.mBusyStatus = EnumerationElement.createInstance(busyStatus);
            e.mReminder = IntegerElement.createInstance(reminder);
            // An unknown sensitivity code becomes null and is silently left out of the exception.
            e.mSensitivity = SensitivityElement.createInstance(sensitivity);
            e.mMeetingStatus = EnumerationElement.createInstance(meetingStatus);
            e.mAttendees = attendees;
            e.mCategories = categories;
            e.mBody = body;
            return e;
        }
    }
}
