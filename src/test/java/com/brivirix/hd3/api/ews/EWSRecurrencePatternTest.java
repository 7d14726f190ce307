package com.brivirix.hd3.api.ews;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

@RunWith(RobolectricTestRunner.class)
public class EWSRecurrencePatternTest {
    @Test
    public void readsEachPatternsOwnFields() throws Exception {
        EWSRecurrencePattern weekly = EWSRecurrencePattern.parse(
                new Recurrence.WeeklyPattern(null, 2, DayOfTheWeek.Monday, DayOfTheWeek.Friday));
        assertEquals(EWSRecurrencePattern.Pattern.Weekly, weekly.getPattern());
        assertEquals(Integer.valueOf(2), weekly.getInterval());
        assertArrayEquals(new DayOfTheWeek[]{DayOfTheWeek.Monday, DayOfTheWeek.Friday}, weekly.getDaysOfTheWeek());

        EWSRecurrencePattern relativeYearly = EWSRecurrencePattern.parse(
                new Recurrence.RelativeYearlyPattern(null, Month.March, DayOfTheWeek.Sunday, DayOfTheWeekIndex.Last));
        assertEquals(EWSRecurrencePattern.Pattern.RelativeYearly, relativeYearly.getPattern());
        assertNull(relativeYearly.getInterval());
        assertEquals(Month.March, relativeYearly.getMonth());
        assertEquals(DayOfTheWeekIndex.Last, relativeYearly.getDayOfTheWeekIndex());
    }

    @Test
    public void unknownRecurrenceGivesEmptyHolder() {
        assertNull(EWSRecurrencePattern.parse(null).getPattern());
    }
}
