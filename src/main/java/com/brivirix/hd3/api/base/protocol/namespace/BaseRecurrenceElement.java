/*
 * Holds the recurrence children shared by the three namespaces' Recurrence elements. Each
 * subclass's factory builds an empty instance and fills every field through set. Because the
 * fields are declared here, Element rendering lists them ahead of any fields a subclass adds.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * Children shared by the Calendar, Email and Tasks Recurrence elements. Type: 0 daily, 1 weekly,
 * 2 monthly, 3 monthly on the nth day, 5 yearly, 6 yearly on the nth day; DayOfWeek is a mask
 * (Sunday 1 .. Saturday 64); WeekOfMonth 5 = last.
 */
public abstract class BaseRecurrenceElement extends Element {
    public EnumerationElement mType;
    public IntegerElement mOccurrences;
    public IntegerElement mInterval;
    /**
     * A mask, so several days are added together: Monday 2 plus Wednesday 8 gives 10, which
     * enumValue() returns as 10.
     */
    public EnumerationElement mDayOfWeek;
    public IntegerElement mDayOfMonth;
    public IntegerElement mWeekOfMonth;
    public IntegerElement mMonthOfYear;
    public DateTimeElement mUntil;
    public IntegerElement mCalendarType;
    public IntegerElement mIsLeapMonth;
    public IntegerElement mFirstDayOfWeek;

    /**
     * Package-private so that only the namespace factories call it. Each null argument leaves its
     * field null, and that tag is then absent from the rendered tree.
     */
    void set(String type, String occurrences, String interval, String dayOfWeek, String dayOfMonth,
            String weekOfMonth, String monthOfYear, String until, String calendarType, String isLeapMonth,
            String firstDayOfWeek) {
        mType = EnumerationElement.createInstance(type);
        mOccurrences = IntegerElement.createInstance(occurrences);
        mInterval = IntegerElement.createInstance(interval);
        mDayOfWeek = EnumerationElement.createInstance(dayOfWeek);
        mDayOfMonth = IntegerElement.createInstance(dayOfMonth);
        mWeekOfMonth = IntegerElement.createInstance(weekOfMonth);
        mMonthOfYear = IntegerElement.createInstance(monthOfYear);
        mUntil = DateTimeElement.createInstance(until);
        mCalendarType = IntegerElement.createInstance(calendarType);
        mIsLeapMonth = IntegerElement.createInstance(isLeapMonth);
        mFirstDayOfWeek = IntegerElement.createInstance(firstDayOfWeek);
    }
}
