/*
 * Turns an EWS Recurrence into a plain holder of nullable fields. The static parse method picks a
 * Pattern from the concrete Recurrence subclass and copies only the values that subclass carries.
 * Every other field stays null. A null or unrecognised recurrence yields a holder whose fields are
 * all null, pattern included. The getters and setters read and write the fields directly with no
 * checks.
 */
package com.brivirix.hd3.api.ews;

import com.google.common.collect.Lists;

import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.property.complex.recurrence.DayOfTheWeekCollection;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

public class EWSRecurrencePattern {
    /**
     * Stays null when parse meets a null or unrecognised Recurrence subclass, so callers should
     * check it before switching on it.
     */
    private Pattern pattern = null;
    /**
     * Boxed so that absence shows as null; parse leaves it null for Yearly and RelativeYearly,
     * whose intervals it never reads.
     */
    private Integer interval = null;
    /**
     * Set only for Weekly, and only when at least one day exists; parse never stores an empty
     * array. The getter returns this same array reference.
     */
    private DayOfTheWeek[] daysOfTheWeek = null;
    /**
     * Filled only for Monthly and Yearly, and only when the library getter returns without
     * throwing.
     */
    private Integer dayOfMonth = null;
    /**
     * Filled only for RelativeMonthly and RelativeYearly, together with dayOfTheWeekIndex.
     */
    private DayOfTheWeek dayOfTheWeek = null;
    private DayOfTheWeekIndex dayOfTheWeekIndex = null;
    /**
     * Filled only for Yearly and RelativeYearly.
     */
    private Month month = null;

    public EWSRecurrencePattern() {

    }

    public Pattern getPattern() {
        return pattern;
    }

    public void setPattern(Pattern pattern) {
        this.pattern = pattern;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public DayOfTheWeek[] getDaysOfTheWeek() {
        return daysOfTheWeek;
    }

    public void setDaysOfTheWeek(DayOfTheWeek[] daysOfTheWeek) {
        this.daysOfTheWeek = daysOfTheWeek;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public DayOfTheWeek getDayOfTheWeek() {
        return dayOfTheWeek;
    }

    public void setDayOfTheWeek(DayOfTheWeek dayOfTheWeek) {
        this.dayOfTheWeek = dayOfTheWeek;
    }

    public DayOfTheWeekIndex getDayOfTheWeekIndex() {
        return dayOfTheWeekIndex;
    }

    public void setDayOfTheWeekIndex(DayOfTheWeekIndex dayOfTheWeekIndex) {
        this.dayOfTheWeekIndex = dayOfTheWeekIndex;
    }

    public Month getMonth() {
        return month;
    }

    public void setMonth(Month month) {
        this.month = month;
    }

    /**
     * Each constant matches one Recurrence subclass tested in parse; the Regeneration kinds carry
     * only an interval.
     */
    public enum Pattern {
        Daily,
        DailyRegeneration,
        Weekly,
        WeeklyRegeneration,
        Monthly,
        MonthlyRegeneration,
        RelativeMonthly,

        Yearly,
        YearlyRegeneration,
        RelativeYearly,
    }

    /**
     * Tests the subclasses in turn and stops at the first match. A null argument fails every
     * instanceof test, so it returns an empty holder instead of throwing.
     */
    public static EWSRecurrencePattern parse(Recurrence recur) {
        EWSRecurrencePattern data = new EWSRecurrencePattern();

        if (recur instanceof Recurrence.DailyPattern) {
            data.setPattern(Pattern.Daily);
            int interval = ((Recurrence.DailyPattern) recur).getInterval();
            data.setInterval(interval);
        } else if(recur instanceof Recurrence.DailyRegenerationPattern) {
            data.setPattern(Pattern.DailyRegeneration);
            int interval = ((Recurrence.DailyRegenerationPattern) recur).getInterval();
            data.setInterval(interval);
        } else if(recur instanceof Recurrence.WeeklyPattern) {
            data.setPattern(Pattern.Weekly);
            int interval = ((Recurrence.WeeklyPattern) recur).getInterval();
            data.setInterval(interval);

            // A null collection or a count of zero leaves the list empty. For example, Monday and
            // Thursday give a two-element array.
            DayOfTheWeekCollection dayOfTheWeek = ((Recurrence.WeeklyPattern) recur).getDaysOfTheWeek();
            List<DayOfTheWeek> days = Lists.newArrayList();
            if (dayOfTheWeek != null && dayOfTheWeek.getCount() > 0) {
                for (DayOfTheWeek day : dayOfTheWeek) {
                    days.add(day);
                }
            }

            // Leaves daysOfTheWeek null rather than storing an empty array, so callers can treat
            // null as no days.
            if (!days.isEmpty()) {
                data.setDaysOfTheWeek(days.toArray(new DayOfTheWeek[0]));
            }

        } else if(recur instanceof Recurrence.WeeklyRegenerationPattern) {
            data.setPattern(Pattern.WeeklyRegeneration);
            int interval = ((Recurrence.WeeklyRegenerationPattern) recur).getInterval();
            data.setInterval(interval);

        } else if(recur instanceof Recurrence.MonthlyPattern) {
            data.setPattern(Pattern.Monthly);
            int interval = ((Recurrence.MonthlyPattern) recur).getInterval();
            data.setInterval(interval);

            // Any exception from the getter is printed and swallowed, leaving dayOfMonth null
            // while pattern and interval stay set.
            try {
                int dayOfMonth = ((Recurrence.MonthlyPattern) recur).getDayOfMonth();
                data.setDayOfMonth(dayOfMonth);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(recur instanceof Recurrence.MonthlyRegenerationPattern) {
            data.setPattern(Pattern.MonthlyRegeneration);
            int interval = ((Recurrence.MonthlyRegenerationPattern) recur).getInterval();
            data.setInterval(interval);

        } else if(recur instanceof Recurrence.RelativeMonthlyPattern) {
            data.setPattern(Pattern.RelativeMonthly);
            int interval = ((Recurrence.RelativeMonthlyPattern) recur).getInterval();
            data.setInterval(interval);

            // Each field has its own try block, so a failure on the weekday still lets the index
            // be read.
            try {
                DayOfTheWeek dayOfTheWeek = ((Recurrence.RelativeMonthlyPattern) recur).getDayOfTheWeek();
                data.setDayOfTheWeek(dayOfTheWeek);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                DayOfTheWeekIndex dayOfTheWeekIndex = ((Recurrence.RelativeMonthlyPattern) recur).getDayOfTheWeekIndex();
                data.setDayOfTheWeekIndex(dayOfTheWeekIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (recur instanceof Recurrence.YearlyPattern) {
            // No interval is copied for Yearly, so getInterval returns null for this pattern.
            data.setPattern(Pattern.Yearly);

            try {
                int dayOfMonth = ((Recurrence.YearlyPattern) recur).getDayOfMonth();
                data.setDayOfMonth(dayOfMonth);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Month month = ((Recurrence.YearlyPattern) recur).getMonth();
                data.setMonth(month);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(recur instanceof Recurrence.YearlyRegenerationPattern) {
            data.setPattern(Pattern.YearlyRegeneration);
            int interval = ((Recurrence.YearlyRegenerationPattern) recur).getInterval();
            data.setInterval(interval);

        } else if(recur instanceof Recurrence.RelativeYearlyPattern) {
            // Like Yearly, no interval is read; month, weekday and index are each fetched
            // separately and left null if their getter throws.
            data.setPattern(Pattern.RelativeYearly);

            try {
                Month month = ((Recurrence.RelativeYearlyPattern) recur).getMonth();
                data.setMonth(month);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                DayOfTheWeek dayOfTheWeek = ((Recurrence.RelativeYearlyPattern) recur).getDayOfTheWeek();
                data.setDayOfTheWeek(dayOfTheWeek);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                DayOfTheWeekIndex dayOfTheWeekIndex = ((Recurrence.RelativeYearlyPattern) recur).getDayOfTheWeekIndex();
                data.setDayOfTheWeekIndex(dayOfTheWeekIndex);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Always returns a new, non-null holder, even when nothing matched.
        return data;
    }

}
