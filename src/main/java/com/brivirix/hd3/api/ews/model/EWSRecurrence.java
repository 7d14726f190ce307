/*
 * Converts recurrence rules both ways between EWS Recurrence objects and the EAS-style recurrence
 * elements of the protocol namespace. The three createRecurrenceElementFrom overloads take a Task,
 * MeetingRequest or Appointment and run its Recurrence through EWSRecurrencePattern.parse. Private
 * pattern-based helpers then turn type, interval, day mask, day of month, week index and month
 * into decimal strings, and dates into EAS date text. The reverse path unwraps each element field
 * into an Integer, Boolean or String with small null-tolerant helpers and parses the start and
 * until text to milliseconds. It then hands everything to the public createRecurrenceFrom, which
 * picks the EWS pattern class by type number. The class holds no instance state, so calls need no
 * particular order.
 */
package com.brivirix.hd3.api.ews.model;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.DateTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.RecurrenceElement;
import com.brivirix.hd3.api.ews.EWSRecurrencePattern;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.core.exception.misc.ArgumentOutOfRangeException;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.MeetingRequest;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

import org.joda.time.DateTime;

/**
 * Has no instance fields: every method works only on its arguments and static utilities, so one
 * instance can serve any number of conversions.
 */
public class EWSRecurrence {
    /**
     * Tag under which LogTimber writes the verbose messages of createRecurrenceFrom.
     */
    private static final String TAG = "EWSRecurrence";

    /**
     * Builds the Tasks recurrence element for a task, or returns null when the task has no
     * recurrence. Unlike the email and calendar overloads, it also carries the start date, a
     * dead-occurrence flag and a regenerate flag, and it takes Until straight from the recurrence
     * end date rather than from a last occurrence.
     */
    public RecurrenceElement createRecurrenceElementFrom(Task task) throws ServiceLocalException {
        Recurrence recurrence = task.getRecurrence();
        if (recurrence == null) {
            return null;
        }

        // Each helper below reads only this parsed pattern, except the occurrence count, which
        // comes from the Recurrence itself.
        EWSRecurrencePattern pattern = EWSRecurrencePattern.parse(recurrence);

        String type = createRecurrenceTypeFrom(pattern);
        String occurrences = createRecurrenceOccurrencesFrom(recurrence);
        String interval = createRecurrenceIntervalFrom(pattern);
        // Each of these comes out null when the parsed pattern lacks that part, so a field is only
        // filled where the pattern supplies it.
        String dayOfWeek = createRecurrenceDayOfWeekFrom(pattern);
        String dayOfMonth = createRecurrenceDayOfMonthFrom(pattern);
        String weekOfMonth = createRecurrenceWeekOfMonthFrom(pattern);
        String monthOfYear = createRecurrenceMonthOfYearFrom(pattern);

        // DeadOccur is "0" unless the task explicitly reports itself as not recurring; a null
        // IsRecurring leaves it at "0".
        String deadOccur = "0";

        if (task.getIsRecurring() != null && !task.getIsRecurring()) {
            deadOccur = "1";
        }

        // Both dates go through convertToEasDateTime3339, while the email and calendar paths use
        // createRecurrenceUntilFrom; either value stays null when the recurrence lacks that date.
        String until = null;
        if (recurrence.getEndDate() != null) {
            until = DateTimeUtils.convertToEasDateTime3339(recurrence.getEndDate().getTime());
        }

        String start = null;
        if (recurrence.getStartDate() != null) {
            start = DateTimeUtils.convertToEasDateTime3339(recurrence.getStartDate().getTime());
        }

        // Regeneration patterns share their type number with the plain pattern (DailyRegeneration
        // and Daily both give "0"), so this flag is what tells them apart. It is "1" for the four
        // regeneration patterns only and stays null otherwise.
        String regenerate = null;
        if (pattern.getPattern() != null) {
            switch (pattern.getPattern()) {
                case DailyRegeneration:
                case WeeklyRegeneration:
                case MonthlyRegeneration:
                case YearlyRegeneration:
                    regenerate = "1";
                    break;
            }
        }

        return RecurrenceElement.createInstance(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, start, until, deadOccur, regenerate);
    }

    /**
     * Builds the Email namespace recurrence element for a meeting request, or null when the
     * request has no recurrence.
     */
    public com.brivirix.hd3.api.base.protocol.namespace.Email.RecurrenceElement createRecurrenceElementFrom(MeetingRequest request) throws ServiceLocalException {
        Recurrence recurrence = request.getRecurrence();
        if (recurrence == null) {
            return null;
        }

        // If reading the all-day flag throws, the error is printed and the request is treated as
        // timed, which changes how Until is formatted.
        boolean isAllDay = false;
        try {
            isAllDay = request.getIsAllDayEvent();
        } catch (Exception e) {
            e.printStackTrace();
        }

        EWSRecurrencePattern pattern = EWSRecurrencePattern.parse(recurrence);

        String type = createRecurrenceTypeFrom(pattern);
        String occurrences = createRecurrenceOccurrencesFrom(recurrence);
        String interval = createRecurrenceIntervalFrom(pattern);
        String dayOfWeek = createRecurrenceDayOfWeekFrom(pattern);
        String dayOfMonth = createRecurrenceDayOfMonthFrom(pattern);
        String weekOfMonth = createRecurrenceWeekOfMonthFrom(pattern);
        String monthOfYear = createRecurrenceMonthOfYearFrom(pattern);
        // Until prefers the original start of the request's last occurrence over the recurrence
        // end date.
        String until = createRecurrenceUntilFrom(recurrence, request.getLastOccurrence(), isAllDay);
        // These three are not filled from the request and reach the element as null.
        String calendarType = null;
        String isLeapMonth = null;
        String firstDayOfWeek = null;

        return com.brivirix.hd3.api.base.protocol.namespace.Email.RecurrenceElement.createInstance(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, until, calendarType, isLeapMonth, firstDayOfWeek);
    }

    /**
     * Same mapping as the meeting request overload, but for the Calendar namespace element. Here
     * the all-day flag is read directly, with no catch around it.
     */
    public com.brivirix.hd3.api.base.protocol.namespace.Calendar.RecurrenceElement createRecurrenceElementFrom(Appointment app) throws ServiceLocalException {
        Recurrence recurrence = app.getRecurrence();
        if (recurrence == null) {
            return null;
        }

        EWSRecurrencePattern pattern = EWSRecurrencePattern.parse(recurrence);

        String type = createRecurrenceTypeFrom(pattern);
        String occurrences = createRecurrenceOccurrencesFrom(recurrence);
        String interval = createRecurrenceIntervalFrom(pattern);
        String dayOfWeek = createRecurrenceDayOfWeekFrom(pattern);
        String dayOfMonth = createRecurrenceDayOfMonthFrom(pattern);
        String weekOfMonth = createRecurrenceWeekOfMonthFrom(pattern);
        String monthOfYear = createRecurrenceMonthOfYearFrom(pattern);
        String until = createRecurrenceUntilFrom(recurrence, app.getLastOccurrence(), app.getIsAllDayEvent());
        String calendarType = null;
        String isLeapMonth = null;
        String firstDayOfWeek = null;

        return com.brivirix.hd3.api.base.protocol.namespace.Calendar.RecurrenceElement.createInstance(type, occurrences, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, until, calendarType, isLeapMonth, firstDayOfWeek);
    }

    /**
     * Builds an EWS Recurrence from a Tasks recurrence element. Returns null when the element is
     * null, when its type is missing or unknown, or when the pattern cannot be built.
     */
    public Recurrence createRecurrenceFrom(RecurrenceElement recurrence) {
        Recurrence value = null;

        if (recurrence != null) {
            // Each helper turns an absent element into null, except interval, which defaults to 1.
            final Integer type =  createRecurrenceTypeFrom(recurrence.mType);
            final Integer occurrence = createRecurrenceOccurrencesFrom(recurrence.mOccurrences);
            final Integer interval = createRecurrenceIntervalFrom(recurrence.mInterval);
            final Integer dayOfWeek = createRecurrenceDayOfWeekFrom(recurrence.mDayOfWeek);
            final Integer dayOfMonth = createRecurrenceDayOfMonthFrom(recurrence.mDayOfMonth);
            final Integer weekOfMonth = createRecurrenceWeekOfMonthFrom(recurrence.mWeekOfMonth);
            final Integer monthOfYear = createRecurrenceMonthOfYearFrom(recurrence.mMonthOfYear);
            final String until = createRecurrenceUntilFrom(recurrence.mUntil);
            final Integer calendarType = createRecurrenceCalendarTypeFrom(recurrence.mCalendarType);
            final Boolean isLeapMonth = createRecurrenceIsLeapMonthFrom(recurrence.mIsLeapMonth);
            final Integer firstDayOfWeek = createRecurrenceFirstDayOfWeekFrom(recurrence.mFirstDayOfWeek);
            // The task start is parsed with the email date parser, since format2445 is false.
            final DateTime dtStart = createRecurrenceStartDateFrom(recurrence.mStart, false);
            boolean regenerate = false;

            // Only an explicit true Regenerate selects a regeneration pattern; null or false keep
            // the plain one.
            if (recurrence.mRegenerate != null && recurrence.mRegenerate.booleanValue()) {
                regenerate = true;
            }

            // An until of 0 tells createRecurrenceFrom to set no end date. This path uses
            // safeParseEmailDateTimeToMillis, while the calendar path uses parseDateTimeToMillis.
            long untilMillis = 0L;
            if (!TextUtils.isEmpty(until)) {
                untilMillis = DateTimeUtils.safeParseEmailDateTimeToMillis(until);
            }

            value = createRecurrenceFrom(type, occurrence, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, untilMillis, calendarType, isLeapMonth, firstDayOfWeek, dtStart, regenerate);
        }

        return value;
    }

    /**
     * Builds an EWS Recurrence from the recurrence inside calendar properties, or returns null
     * when the properties carry no recurrence. The start comes from the event start time, not from
     * a recurrence start.
     */
    public Recurrence createRecurrenceFrom(ApplicationDataElement.CalendarProperties prop) {
        Recurrence value = null;
        if (prop.mRecurrence != null) {
            final Integer type =  createRecurrenceTypeFrom(prop.mRecurrence.mType);
            final Integer occurrence = createRecurrenceOccurrencesFrom(prop.mRecurrence.mOccurrences);
            final Integer interval = createRecurrenceIntervalFrom(prop.mRecurrence.mInterval);
            final Integer dayOfWeek = createRecurrenceDayOfWeekFrom(prop.mRecurrence.mDayOfWeek);
            final Integer dayOfMonth = createRecurrenceDayOfMonthFrom(prop.mRecurrence.mDayOfMonth);
            final Integer weekOfMonth = createRecurrenceWeekOfMonthFrom(prop.mRecurrence.mWeekOfMonth);
            final Integer monthOfYear = createRecurrenceMonthOfYearFrom(prop.mRecurrence.mMonthOfYear);
            final String until = createRecurrenceUntilFrom(prop.mRecurrence.mUntil);
            final Integer calendarType = createRecurrenceCalendarTypeFrom(prop.mRecurrence.mCalendarType);
            final Boolean isLeapMonth = createRecurrenceIsLeapMonthFrom(prop.mRecurrence.mIsLeapMonth);
            final Integer firstDayOfWeek = createRecurrenceFirstDayOfWeekFrom(prop.mRecurrence.mFirstDayOfWeek);
            // format2445 true makes the event start go through parseDateTimeToMillis.
            final DateTime startDate = createRecurrenceStartDateFrom(prop.mStartTime, true);

            long untilMillis = 0L;
            if (!TextUtils.isEmpty(until)) {
                untilMillis = DateTimeUtils.parseDateTimeToMillis(until);
            }

            // Calendar data never selects a regeneration pattern, so regenerate is fixed at false.
            value = createRecurrenceFrom(type, occurrence, interval, dayOfWeek, dayOfMonth, weekOfMonth, monthOfYear, untilMillis, calendarType, isLeapMonth, firstDayOfWeek, startDate, false);
        }

        return value;
    }


    //RecurrenceType	Value
    //Recurs daily	0
    //Recurs weekly	1
    //Recurs monthly	2
    //Recurs monthly on the nth day	3
    //Recurs yearly	5
    //Recurs yearly on the nth day	6

    private String createRecurrenceTypeFrom(EWSRecurrencePattern pattern) {
        // A pattern not listed here, or a null pattern, leaves typeStr null. The number 4 is never
        // produced.
        String typeStr = null;
        EWSRecurrencePattern.Pattern pt = pattern.getPattern();
        if (EWSRecurrencePattern.Pattern.Daily == pt) {
            typeStr = "0";
        } else if (EWSRecurrencePattern.Pattern.DailyRegeneration == pt) {
            typeStr = "0";
        } else if (EWSRecurrencePattern.Pattern.Weekly == pt) {
            typeStr = "1";
        } else if (EWSRecurrencePattern.Pattern.WeeklyRegeneration == pt) {
            typeStr = "1";
        } else if (EWSRecurrencePattern.Pattern.Monthly == pt) {
            typeStr = "2";
        } else if (EWSRecurrencePattern.Pattern.MonthlyRegeneration == pt) {
            typeStr = "2";
        } else if (EWSRecurrencePattern.Pattern.RelativeMonthly == pt) {
            typeStr = "3";
        } else if (EWSRecurrencePattern.Pattern.Yearly == pt) {
            typeStr = "5";
        } else if (EWSRecurrencePattern.Pattern.YearlyRegeneration == pt) {
            typeStr = "5";
        } else if (EWSRecurrencePattern.Pattern.RelativeYearly == pt) {
            typeStr = "6";
        }
        return typeStr;
    }

    // Interval	nonNegativeInteger	The interval between recurrences.
    private String createRecurrenceIntervalFrom(EWSRecurrencePattern pattern) {
        // A null interval leaves the field null; no default of 1 is applied in this direction.
        String intervalStr = null;

        Integer interval = pattern.getInterval();
        if (interval != null) {
            intervalStr = String.valueOf(interval);
        }
        return intervalStr;
    }

    // DayOfWeek	nonNegativeInteger	The day of the week on which the event occurs.
    private String createRecurrenceDayOfWeekFrom(EWSRecurrencePattern pattern) {
        // Uses the single day when the pattern has one, else ORs in every day of the day list.
        // With neither, or only unlisted values, dow stays 0 and null is returned. Example: Monday
        // and Wednesday give 2 | 8 = 10.
        String dayOfWeekStr = null;
        int dow = 0;
        DayOfTheWeek dayEnum = pattern.getDayOfTheWeek();
        if (dayEnum == null) {
            DayOfTheWeek[] days = pattern.getDaysOfTheWeek();
            if (days != null) {
                for (DayOfTheWeek dowEnum : days) {
                    dow = buildDayOfTheWeek(dow, dowEnum);
                }
            }
        } else {
            dow = buildDayOfTheWeek(dow, dayEnum);
        }
        if (dow > 0) {
            dayOfWeekStr = String.valueOf(dow);
        }
        return dayOfWeekStr;
    }

    /**
     * ORs the EAS bit for one day into dow: Sunday is bit 0 (1), rising to Saturday at bit 6 (64).
     * Group values set several bits: Day sets all seven (127), Weekday sets Monday to Friday
     * (2+4+8+16+32 = 62), and WeekendDay sets Sunday and Saturday (1+64 = 65). A null or unlisted
     * value leaves dow unchanged.
     */
    private int buildDayOfTheWeek(int dow, DayOfTheWeek dowEnum) {
        int result = dow;
        if (DayOfTheWeek.Sunday == dowEnum) {
            result |= 1;
        } else if (DayOfTheWeek.Monday == dowEnum) {
            result |= 2;
        } else if (DayOfTheWeek.Tuesday == dowEnum) {
            result |= 4;
        } else if (DayOfTheWeek.Wednesday == dowEnum) {
            result |= 8;
        } else if (DayOfTheWeek.Thursday == dowEnum) {
            result |= 16;
        } else if (DayOfTheWeek.Friday == dowEnum) {
            result |= 32;
        } else if (DayOfTheWeek.Saturday == dowEnum) {
            result |= 64;
        } else if (DayOfTheWeek.Day == dowEnum) {
            result |= 127;
        } else if (DayOfTheWeek.Weekday == dowEnum) {
            result |= 62;
        } else if (DayOfTheWeek.WeekendDay == dowEnum) {
            result |= 65;
        }
        return result;
    }

    // DayOfMonth	nonNegativeInteger	The day of the month on which the event occurs.
    private String createRecurrenceDayOfMonthFrom(EWSRecurrencePattern pattern) {
        String dayOfMonthStr = null;

        Integer dayOfMonth = pattern.getDayOfMonth();
        if (dayOfMonth != null) {
            dayOfMonthStr = String.valueOf(dayOfMonth);
        }

        return dayOfMonthStr;
    }

    // WeekOfMonth	nonNegativeInteger	The week of the month on which the event occurs. This element is used only when Type is 3 or 6.
    private String createRecurrenceWeekOfMonthFrom(EWSRecurrencePattern pattern) {
        // Last becomes 5, matching the reverse mapping in createRecurrenceDayOfTheWeekIndexFrom; a
        // null index gives null.
        String weekOfMonthStr = null;

        DayOfTheWeekIndex index = pattern.getDayOfTheWeekIndex();
        if (index != null) {
            if (DayOfTheWeekIndex.First == index) {
                weekOfMonthStr = "1";
            } else if (DayOfTheWeekIndex.Second == index) {
                weekOfMonthStr = "2";
            } else if (DayOfTheWeekIndex.Third == index) {
                weekOfMonthStr = "3";
            } else if (DayOfTheWeekIndex.Fourth == index) {
                weekOfMonthStr = "4";
            } else if (DayOfTheWeekIndex.Last == index) {
                weekOfMonthStr = "5";
            }
        }
        return weekOfMonthStr;
    }

    // MonthOfYear	nonNegativeInteger	The month of the year in which the event occurs. This element is used only when Type is 5 or 6.
    private String createRecurrenceMonthOfYearFrom(EWSRecurrencePattern pattern) {
        // Months map to 1 to 12 in calendar order, the inverse of createRecurrenceMonthFrom.
        String monthOfYearStr = null;

        Month month = pattern.getMonth();
        if (month != null) {
            if (Month.January == month) {
                monthOfYearStr = "1";
            } else if (Month.February == month) {
                monthOfYearStr = "2";
            } else if (Month.March == month) {
                monthOfYearStr = "3";
            } else if (Month.April == month) {
                monthOfYearStr = "4";
            } else if (Month.May == month) {
                monthOfYearStr = "5";
            } else if (Month.June == month) {
                monthOfYearStr = "6";
            } else if (Month.July == month) {
                monthOfYearStr = "7";
            } else if (Month.August == month) {
                monthOfYearStr = "8";
            } else if (Month.September == month) {
                monthOfYearStr = "9";
            } else if (Month.October == month) {
                monthOfYearStr = "10";
            } else if (Month.November == month) {
                monthOfYearStr = "11";
            } else if (Month.December == month) {
                monthOfYearStr = "12";
            }
        }
        return monthOfYearStr;
    }



    // Occurrences	nonNegativeInteger	The number of occurrences of the recurrence.
    private String createRecurrenceOccurrencesFrom(Recurrence recur) {
        // Read from the Recurrence rather than the parsed pattern; a null count gives null.
        String occurrences = null;

        Integer numberOfOccurrences = recur.getNumberOfOccurrences();
        if (numberOfOccurrences != null) {
            occurrences = String.valueOf(numberOfOccurrences);
        }
        return occurrences;
    }

    // Until	dateTime	The date on which the last occurrence of the recurrence falls.
    private String createRecurrenceUntilFrom(Recurrence recur, OccurrenceInfo last, boolean isAllDayEvent) {

        // Returns null whenever the recurrence has no end date, even if a last occurrence is
        // known.
        String until = null;

        if (recur.getEndDate() != null) {

            Date date;
            if (last != null && last.getOriginalStart() != null) {
                date = last.getOriginalStart();
            } else {
                date = recur.getEndDate();
            }

            // For all-day events the date is shifted with the device's default time zone by
            // getUtcAllDayCalendarTime and written in the all-day EAS form. Timed events are
            // written directly with convertToEasDateTime.
            if (isAllDayEvent) {
                long recurUntil = DateTimeUtils.getUtcAllDayCalendarTime(date.getTime(), TimeZone.getDefault());
                date = new Date(recurUntil);
                until = DateTimeUtils.millisToEasAllDayTime(date.getTime());

            } else {
                until = DateTimeUtils.convertToEasDateTime(date.getTime());
            }
        }
        return until;
    }

    /**
     * Picks the EWS pattern class from the EAS type number, then applies the end date and count. A
     * null type, or an unlisted one such as 4, returns null before any pattern is built.
     */
    public Recurrence createRecurrenceFrom(
            Integer type,
            Integer occurrence,
            Integer interval,
            Integer dayOfWeek,
            Integer dayOfMonth,
            Integer weekOfMonth,
            Integer monthOfYear,
            long until,
            Integer calendarType,
            Boolean isLeapMonth,
            Integer firstDayOfWeek,
            DateTime startDate,
            boolean regenerate) {

        Recurrence result = null;

        if (type == null) {
            LogTimber.tag(TAG).v("recurrence type is null.");
            return null;
        }
        LogTimber.tag(TAG).v(
                "!!! DEBUG !!! EWS Recurrence: type=%d, occurrence=%d, interval=%d, until=%s, startDate=%s",
                type == null ? -1 : type.intValue(),
                occurrence == null ? -1 : occurrence.intValue(),
                interval == null ? -1 : interval.intValue(),
                until,
                startDate
        );

        // An exception while building a pattern, including a null startDate failing in toDate, is
        // printed and leaves result null. An exception from setEndDate or setNumberOfOccurrences
        // is also printed, and the pattern is returned as built so far.
        try {
            // Regenerating variants take only start and interval, so the day, week and month
            // inputs are ignored when regenerate is true.
            if (type.intValue() == 0) {
                if (regenerate) {
                    result = new Recurrence.DailyRegenerationPattern(startDate.toDate(), interval);
                } else {
                    result = new Recurrence.DailyPattern(startDate.toDate(), interval);
                }
            } else if (type.intValue() == 1) {
                if (regenerate) {
                    result = new Recurrence.WeeklyRegenerationPattern(startDate.toDate(), interval);
                } else {
                    // The mask becomes a Sunday-first array: for example, 10 gives Monday and
                    // Wednesday, and 0 gives an empty array.
                    DayOfTheWeek[] dayOfTheWeek = createRecurrenceDayOfTheWeekFrom(dayOfWeek);
                    result = new Recurrence.WeeklyPattern(startDate.toDate(), interval, dayOfTheWeek);
                }
            } else if (type.intValue() == 2) {
                if (regenerate) {
                    result = new Recurrence.MonthlyRegenerationPattern(startDate.toDate(), interval);
                } else {
                    // dayOfMonth is the only day input for type 2; dayOfWeek and weekOfMonth play
                    // no part.
                    result = new Recurrence.MonthlyPattern(startDate.toDate(), interval, dayOfMonth);
                }
            } else if (type.intValue() == 3) {
                // A group mask (any day, weekday, weekend day) keeps its group; otherwise the
                // first day set in the mask is taken. A null mask or a mask with no day bits makes
                // this throw; the catch below then leaves result null.
                DayOfTheWeek dayOfTheWeek = createRecurrenceRelativeDayOfTheWeekFrom(dayOfWeek);
                DayOfTheWeekIndex dayOfTheWeekIndex = createRecurrenceDayOfTheWeekIndexFrom(weekOfMonth);
                // The interval applies here, whereas the non-regenerating yearly patterns below
                // take no interval at all.
                result = new Recurrence.RelativeMonthlyPattern(startDate.toDate(), interval, dayOfTheWeek, dayOfTheWeekIndex);
            } else if (type.intValue() == 5) {
                // A monthOfYear outside 1 to 12 gives a null month. YearlyPattern takes the month
                // and day of month, while the regeneration pattern needs only start and interval.
                Month month = createRecurrenceMonthFrom(monthOfYear);
                if (regenerate) {
                    result = new Recurrence.YearlyRegenerationPattern(startDate.toDate(), interval);
                } else {
                    result = new Recurrence.YearlyPattern(startDate.toDate(), month, dayOfMonth);
                }
            } else if (type.intValue() == 6) {
                Month month = createRecurrenceMonthFrom(monthOfYear);
                // The day and week are converted as for type 3, so the same mask rules apply.
                DayOfTheWeek dayOfTheWeek = createRecurrenceRelativeDayOfTheWeekFrom(dayOfWeek);
                DayOfTheWeekIndex dayOfTheWeekIndex = createRecurrenceDayOfTheWeekIndexFrom(weekOfMonth);
                result = new Recurrence.RelativeYearlyPattern(startDate.toDate(), month, dayOfTheWeek, dayOfTheWeekIndex);
            } else {
                LogTimber.tag(TAG).v("unknown recurrence type");
                return null;
            }

            // An until of 0 means no end date. Any other value becomes the end date, and a
            // non-null count is then set after it.
            if (until != 0L) {
                DateTime endDate = createRecurrenceEndDateFrom(until);
                if (endDate != null) {
                    result.setEndDate(endDate.toDate());
                }

            }

            if (occurrence != null) {
                result.setNumberOfOccurrences(occurrence);
            }
        }  catch (ArgumentOutOfRangeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    //RecurrenceType	Value
    //Recurs daily	0
    //Recurs weekly	1
    //Recurs monthly	2
    //Recurs monthly on the nth day	3
    //Recurs yearly	5
    //Recurs yearly on the nth day	6
    private Integer createRecurrenceTypeFrom(EnumerationElement type) {
        // Yields the type number stored in the element; an absent element gives null, which makes
        // createRecurrenceFrom return null.
        Integer value = null;
        if (type != null) {
            value = type.enumValue();
        }

        return value;
    }

    /**
     * A null count means no number of occurrences is set on the pattern.
     */
    private Integer createRecurrenceOccurrencesFrom(IntegerElement occurrences) {
        Integer value = null;
        if (occurrences != null) {
            value = occurrences.intValue();
        }

        return value;
    }

    /** An absent Interval counts as 1, every period. */
    private Integer createRecurrenceIntervalFrom(IntegerElement interval) {
        Integer value = 1;
        if (interval != null) {
            value = interval.intValue();
        }

        return value;
    }

    /**
     * Returns the raw EAS bit mask; decoding into days happens in createRecurrenceDayOfTheWeekFrom
     * and createRecurrenceRelativeDayOfTheWeekFrom.
     */
    private Integer createRecurrenceDayOfWeekFrom(EnumerationElement dayOfWeek) {
        Integer value = null;
        if (dayOfWeek != null) {
            value = dayOfWeek.enumValue();
        }

        return value;
    }

    private Integer createRecurrenceDayOfMonthFrom(IntegerElement dayOfMonth) {
        Integer value = null;
        if (dayOfMonth != null) {
            value = dayOfMonth.intValue();
        }

        return value;
    }

    /**
     * This overload and the next read the week number from an integer or an enumeration element;
     * the declared type of the argument picks which one runs.
     */
    private Integer createRecurrenceWeekOfMonthFrom(IntegerElement weekOfMonth) {
        Integer value = null;
        if (weekOfMonth != null) {
            value = weekOfMonth.intValue();
        }

        return value;
    }

    private Integer createRecurrenceWeekOfMonthFrom(EnumerationElement weekOfMonth) {
        Integer value = null;
        if (weekOfMonth != null) {
            value = weekOfMonth.enumValue();
        }

        return value;
    }

    /**
     * As with the week helpers, the month comes from an enumeration or an integer element, chosen
     * by the argument's declared type.
     */
    private Integer createRecurrenceMonthOfYearFrom(EnumerationElement monthOfYear) {
        Integer value = null;
        if (monthOfYear != null) {
            value = monthOfYear.enumValue();
        }

        return value;
    }

    private Integer createRecurrenceMonthOfYearFrom(IntegerElement monthOfYear) {
        Integer value = null;
        if (monthOfYear != null) {
            value = monthOfYear.intValue();
        }

        return value;
    }

    /**
     * An empty string becomes null, so a blank Until is treated like an absent one and callers end
     * up with an until of 0.
     */
    private String createRecurrenceUntilFrom(StringElement until) {
        String value = null;
        if (until != null) {
            value = until.value();
            if (TextUtils.isEmpty(value)) {
                value = null;
            }
        }

        return value;
    }

    private Integer createRecurrenceCalendarTypeFrom(IntegerElement calendarType) {
        Integer value = null;
        if (calendarType != null) {
            value = calendarType.intValue();
        }

        return value;
    }

    /**
     * Any non-zero integer counts as true and 0 as false; an absent element gives null.
     */
    private Boolean createRecurrenceIsLeapMonthFrom(IntegerElement isLeapMonth) {
        Boolean value = null;
        if (isLeapMonth != null) {
            value = isLeapMonth.intValue() != 0;
        }

        return value;
    }

    private Integer createRecurrenceFirstDayOfWeekFrom(IntegerElement firstDayOfWeek) {
        Integer value = null;
        if (firstDayOfWeek != null) {
            value = firstDayOfWeek.intValue();
        }

        return value;
    }

    /**
     * Parses the start text to millis and wraps it in a DateTime. format2445 picks
     * parseDateTimeToMillis, and otherwise the email date parser is used. A missing or empty value
     * gives null, which makes pattern construction throw inside createRecurrenceFrom, where it is
     * caught.
     */
    private DateTime createRecurrenceStartDateFrom(DateTimeElement startTime, boolean format2445) {
        DateTime value = null;

        if (startTime != null) {
            String startTimeStr = startTime.value();

            if (!TextUtils.isEmpty(startTimeStr)) {
                long startTimeMillis;
                if (format2445) {
                    startTimeMillis = DateTimeUtils.parseDateTimeToMillis(startTimeStr);
                } else {
                    startTimeMillis = DateTimeUtils.parseEmailDateTimeToMillis(startTimeStr);
                }

                value = new DateTime(startTimeMillis);
            }
        }

        return value;
    }

    /**
     * Maps an EAS month number to the EWS Month; null, or anything outside 1 to 12, gives null.
     */
    private Month createRecurrenceMonthFrom(Integer easMonth) {
        Month month = null;

        if (easMonth != null) {
            switch (easMonth) {
            case 1: month = Month.January; break;
                case 2: month = Month.February; break;
                case 3: month = Month.March; break;
                case 4: month = Month.April; break;
                case 5: month = Month.May; break;
                case 6: month = Month.June; break;
                case 7: month = Month.July; break;
                case 8: month = Month.August; break;
                case 9: month = Month.September; break;
                case 10: month = Month.October; break;
                case 11: month = Month.November; break;
                case 12: month = Month.December; break;
            }
        }

        return month;
    }

    // Converts the EAS day-of-week bit mask into EWS day values
    private DayOfTheWeek[] createRecurrenceDayOfTheWeekFrom(Integer easDayOfWeek) {

        // Bits are tested Sunday upward, so the array is in week order starting at Sunday. Bits 7
        // and above are ignored, and a null mask gives null rather than an empty array.
        DayOfTheWeek[] dayOfTheWeek = null;

        if (easDayOfWeek != null) {
            List<DayOfTheWeek> values = Lists.newArrayList();

            if ((easDayOfWeek & (1 << 0)) != 0) {
                values.add(DayOfTheWeek.Sunday);
            }

            if ((easDayOfWeek & (1 << 1)) != 0) {
                values.add(DayOfTheWeek.Monday);
            }

            if ((easDayOfWeek & (1 << 2)) != 0) {
                values.add(DayOfTheWeek.Tuesday);
            }

            if ((easDayOfWeek & (1 << 3)) != 0) {
                values.add(DayOfTheWeek.Wednesday);
            }

            if ((easDayOfWeek & (1 << 4)) != 0) {
                values.add(DayOfTheWeek.Thursday);
            }

            if ((easDayOfWeek & (1 << 5)) != 0) {
                values.add(DayOfTheWeek.Friday);
            }

            if ((easDayOfWeek & (1 << 6)) != 0) {
                values.add(DayOfTheWeek.Saturday);
            }

            dayOfTheWeek = values.toArray(new DayOfTheWeek[] {});
        }

        return dayOfTheWeek;
    }

    /**
     * The day of a relative pattern: the masks 127, 62 and 65 that buildDayOfTheWeek writes for
     * Day, Weekday and WeekendDay map back to them; any other mask gives its lowest day, so
     * Sunday wins over Monday.
     */
    private DayOfTheWeek createRecurrenceRelativeDayOfTheWeekFrom(Integer easDayOfWeek) {
        // Integer.equals is used so that a null mask falls through to the bit decoding below
        // instead of failing on unboxing here.
        if (Integer.valueOf(127).equals(easDayOfWeek)) {
            return DayOfTheWeek.Day;
        } else if (Integer.valueOf(62).equals(easDayOfWeek)) {
            return DayOfTheWeek.Weekday;
        } else if (Integer.valueOf(65).equals(easDayOfWeek)) {
            return DayOfTheWeek.WeekendDay;
        }
        return createRecurrenceDayOfTheWeekFrom(easDayOfWeek)[0];
    }

    /**
     * Zero stands for no end date and gives null; any other value is read as epoch millis.
     */
    private DateTime createRecurrenceEndDateFrom(long easUntil) {
        DateTime value = null;
        if (easUntil != 0L) {
            value = new DateTime(easUntil);
        }
        return value;
    }

    /**
     * Inverse of the pattern-based week helper: 1 to 4 give First to Fourth, and 5 gives Last.
     * Null or any other value gives null, which is passed as is to the relative pattern
     * constructors.
     */
    private DayOfTheWeekIndex createRecurrenceDayOfTheWeekIndexFrom(Integer easWeekOfMonth) {
        DayOfTheWeekIndex value = null;
        if (easWeekOfMonth != null) {
            switch (easWeekOfMonth) {
            case 1: value = DayOfTheWeekIndex.First; break;
                case 2: value = DayOfTheWeekIndex.Second; break;
                case 3: value = DayOfTheWeekIndex.Third; break;
                case 4: value = DayOfTheWeekIndex.Fourth; break;
                case 5: value = DayOfTheWeekIndex.Last; break;
            }
        }

        return value;
    }
}
