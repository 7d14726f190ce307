/*
 * Tests NxSyncDataConverter in both directions with the default zone set to Asia/Seoul, which is
 * restored after each test. toEWS builds add params from AirSync contact and calendar elements,
 * and each field is checked. toEAS turns an EWS appointment listed as created in a download result
 * into an AirSync add. Together the expectations pin the all-day rule: EAS carries UTC midnight
 * and EWS local midnight, so 5 January in Seoul is 20270104T150000Z in EWS.
 */
package com.brivirix.hd3.api.ews.converter;

import static org.junit.Assert.assertEquals;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.CalendarProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.ContactsProperties;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar;
import com.brivirix.hd3.api.base.protocol.namespace.DateTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSAppointmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSContactParam;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

/**
 * AirSync <-> EWS conversions of the folder sync with the date forms and recurrence rules they rest on (EWS mail and
 * appointments to AirSync through the whole job: EWSJobSyncFolderItemsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NxSyncDataConverterTest {
    /**
     * Saved at construction so the tests that change the JVM-wide default zone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final NxSyncDataConverter converter = new NxSyncDataConverter(null, null, null);
    /**
     * Used here only to construct Contact and Appointment items; it is never connected.
     */
    private final ExchangeService service = new ExchangeService();

    @After
    public void restoreZone() {
        // The default zone is JVM-wide, so leaving Seoul set would shift every later test.
        TimeZone.setDefault(zone);
    }

    private static long millis(String eas) {
        // Converts an EAS compact string to epoch millis so expectations can be written as dates.
        return DateTimeUtils.parseDateTimeToMillis(eas);
    }

    @Test
    public void toEwsTurnsContactAndRecurringAppointmentAddsIntoParams() throws Exception {
        // Seoul is a fixed UTC+9 with no daylight saving, so every local midnight below is the UTC
        // date minus 9 h.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        ContactsProperties c = ContactsProperties.createInstance("Lee, Ann");
        c.mFirstName = new StringElement("Ann");
        // The address is an RFC 822 form with a quoted name; the assertions expect it split into
        // name and address.
        c.mEmail1Address = new StringElement("\"Ann Lee\" <ann@example.com>");
        // 09:00+09:00 on 1 May is midnight UTC on 1 May, the birthday value expected below.
        c.mBirthday = DateTimeElement.createInstance("1990-05-01T09:00:00+09:00");
        List<AddElement> adds = List.of(AddElement.createInstance("Contacts", null, "c1", null,
                ApplicationDataElement.createInstance(c, null, null), false));
        // One param comes back per add element; the cast relies on the Contacts class producing
        // contact params.
        EWSContactParam contactParam = (EWSContactParam) converter.toEWS("Contacts", adds, null, null, null, null).getAddParams().get(0);
        assertEquals("c1", contactParam.getClientId());
        // toBuild produces the EWS Contact from the param; its second argument is null here.
        Contact contact = (Contact) contactParam.toBuild(service, null);
        assertEquals("Ann", contact.getGivenName());
        EmailAddress email = contact.getEmailAddresses().getEmailAddress(EmailAddressKey.EmailAddress1);
        assertEquals("Ann Lee", email.getName());
        assertEquals("ann@example.com", email.getAddress());
        assertEquals(millis("19900501T000000Z"), contact.getBirthday().getTime());

        // the last Monday of each month until the end of 2027, 09:30 to 10:30 UTC, with two attendees
        CalendarProperties meeting = CalendarProperties.createInstance(null, "0", null, "20270125T093000Z", "20270125T103000Z",
                "Review", null, null, null, null, "2", "1", "15", null, null, null,
                Calendar.AttendeesElement.createInstance(new Calendar.AttendeeElement[]{
                        Calendar.AttendeeElement.createInstance("bob@example.com", "Bob", null, "1"),
                        Calendar.AttendeeElement.createInstance("carol@example.com", "Carol", null, "2")}), null,
                Calendar.RecurrenceElement.createInstance("3", null, "1", "2", null, "5", null, "20271231T000000Z", null, null, null), null);
        // all day on 5 January: UTC midnight in EAS, local midnight in EWS
        CalendarProperties holiday = CalendarProperties.createInstance(null, "1", null, "20270105T000000Z", "20270106T000000Z",
                "Holiday", null, null, null, null, null, "0", null, null, null, null, null, null, null, null);
        adds = List.of(AddElement.createInstance("Calendar", null, "m1", null, ApplicationDataElement.createInstance(meeting, null, null, null), false),
                AddElement.createInstance("Calendar", null, "h1", null, ApplicationDataElement.createInstance(holiday, null, null, null), false));
        // The params come back in the order of the adds, which get(0) and get(1) below rely on.
        List<?> params = converter.toEWS("Calendar", adds, null, null, null, null).getAddParams();

        EWSAppointmentParam p = (EWSAppointmentParam) params.get(0);
        assertEquals("Review", p.getSubject());
        // The meeting is not all day, so its start passes through unchanged in UTC.
        assertEquals(millis("20270125T093000Z"), p.getStartTime().getMillis());
        // The element's values "2", "1" and "15" must come out as Private, Tentative and 15
        // minutes.
        assertEquals(Sensitivity.Private, p.getSensitivity());
        assertEquals(LegacyFreeBusyStatus.Tentative, p.getBusyStatus());
        assertEquals(Integer.valueOf(15), p.getReminderMinutesBeforeStart());
        // Attendee type "1" must land in the required list and type "2" in the optional list.
        assertEquals("bob@example.com", p.getRequiredAttendees()[0].getAddress());
        assertEquals("carol@example.com", p.getOptionalAttendees()[0].getAddress());
        // The recurrence element of type "3" must become a relative monthly pattern on the last
        // Monday. It starts at the meeting start and ends on 31 December.
        Recurrence.RelativeMonthlyPattern monthly = (Recurrence.RelativeMonthlyPattern) p.getRecurrence();
        assertEquals(DayOfTheWeek.Monday, monthly.getDayOfTheWeek());
        assertEquals(DayOfTheWeekIndex.Last, monthly.getDayOfTheWeekIndex());
        assertEquals(millis("20270125T093000Z"), monthly.getStartDate().getTime());
        assertEquals(millis("20271231T000000Z"), monthly.getEndDate().getTime());

        EWSAppointmentParam allDay = (EWSAppointmentParam) params.get(1);
        assertEquals(Boolean.TRUE, allDay.isAllDayEvent());
        // Local midnight on 5 January in Seoul is 15:00 UTC on 4 January, hence the expected
        // start.
        assertEquals(millis("20270104T150000Z"), allDay.getStartTime().getMillis());
    }

    @Test
    public void toEasTurnsAllDayWeeklyAppointmentIntoSyncElement() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        // all day 5 to 6 January in Seoul, every other Monday and Wednesday, six times (as read: no last occurrence)
        ItemId appId = new ItemId("app-1");
        // The overrides give the unsaved item an id that matches the create list, and make
        // getLastOccurrence return null.
        Appointment app = new Appointment(service) {
            @Override
            public ItemId getId() {
                return appId;
            }

            @Override
            public OccurrenceInfo getLastOccurrence() {
                return null;
            }
        };
        app.setSubject("Course");
        app.setIsAllDayEvent(true);
        // 15:00 UTC on 4 January is midnight of 5 January in Seoul, the all-day start in EWS form.
        app.setStart(new Date(millis("20270104T150000Z")));
        app.setEnd(new Date(millis("20270105T150000Z")));
        app.getRequiredAttendees().add("bob@example.com");
        // Every second week on Monday and Wednesday; the range is then limited to six occurrences.
        Recurrence.WeeklyPattern weekly = new Recurrence.WeeklyPattern(app.getStart(), 2, DayOfTheWeek.Monday, DayOfTheWeek.Wednesday);
        weekly.setNumberOfOccurrences(6);
        app.setRecurrence(weekly);
        DownSyncFolderItemsResult result = new DownSyncFolderItemsResult();
        // Listing "app-1" as created is what should make this item an Add command, read below as
        // mAdd[0].
        result.setCreateItems(new ArrayList<>(List.of("app-1")));
        result.setSyncSucceedItems(new ArrayList<>(List.of(app)));
        // EAS 16.1 is requested; the chain reads the first Add of the first collection.
        CalendarProperties cal = converter.toEAS("Calendar", null, result, null, EASVersion.EAS_16_1)
                .mCollection[0].mCommands.mAdd[0].mApplicationData.mCalendar;
        assertEquals("1", cal.mAllDayEvent.value());
        // Local midnights convert back to UTC midnights, 5 January to 6 January with the end
        // exclusive.
        assertEquals("20270105T000000Z", cal.mStartTime.value());
        assertEquals("20270106T000000Z", cal.mEndTime.value());
        assertEquals("bob@example.com", cal.mAttendees.mAttendee[0].mEmail.value());
        // In EAS recurrence codes, type "1" is weekly.
        assertEquals("1", cal.mRecurrence.mType.value());
        assertEquals("2", cal.mRecurrence.mInterval.value());
        // DayOfWeek is the EAS bit mask: Monday 2 plus Wednesday 8 gives 10.
        assertEquals("10", cal.mRecurrence.mDayOfWeek.value());
        assertEquals("6", cal.mRecurrence.mOccurrences.value());
    }
}
