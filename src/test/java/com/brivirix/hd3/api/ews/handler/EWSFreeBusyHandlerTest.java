/*
 * Sets up two directory users with overlapping events on one day, queries them through
 * EWSFreeBusyHandler and checks each attendee's row: address, status and merged digit string. A
 * window that does not parse returns no data and sends no request.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.model.FreeBusyResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

/** J11: GetUserAvailability per address, merged into one digit per 30 minutes. */
@RunWith(RobolectricTestRunner.class)
public class EWSFreeBusyHandlerTest {
    /**
     * at() appends a time and "Z" to this prefix, so every event is a UTC instant on the same day.
     */
    private static final String DAY = "2026-12-20T";
    private final Caller caller = new Caller();
    /**
     * The default zone is saved because a test changes it, and tearDown restores it so later tests
     * see the original.
     */
    private final TimeZone zone = TimeZone.getDefault();

    public EWSFreeBusyHandlerTest() throws Exception {
        // The first user's events run back to back from 09:00 to 11:30, one per status.
        caller.server.addUser("ann@example.com", "Ann Lee")
                .busy(at("09:00"), at("10:00"), "Busy", "Review", "Room 1")
                .busy(at("10:00"), at("10:30"), "Tentative", "Maybe", null)
                .busy(at("10:30"), at("11:30"), "OOF", "Away", null);
        // the first event that covers a slot decides it
        caller.server.addUser("bob@example.com", "Bob Roe")
                .busy(at("09:30"), at("10:00"), "WorkingElsewhere", "Home", null)
                .busy(at("10:30"), at("11:00"), "Free", "Gym", null)
                .busy(at("09:00"), at("11:00"), "Busy", "Workshop", null);
    }

    private static Instant at(String time) {
        return Instant.parse(DAY + time + ":00Z");
    }

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        caller.close();
    }

    private FreeBusyResult query(String start, String end) {
        return new EWSFreeBusyHandler(caller.context, caller.account, caller.alarm, caller.factory)
                .queryFreeBusy(new String[]{"ann@example.com", "bob@example.com"}, start, end);
    }

    @Test
    public void mergesEachAttendeesEventsIntoHalfHourDigits() {
        // a part-day window in a device zone off UTC: the server reads the request's window as whole dates
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
        List<FreeBusyResult.FreeBusyData> data = query(DAY + "08:00:00Z", DAY + "12:00:00Z").getFreeBusyData();
        assertEquals(2, data.size());
        // Traced for 08:00 to 12:00 (nine slots, 12:00 included). First user: 08:00 and 08:30 free
        // 0, 09:00 and 09:30 Busy 2, 10:00 Tentative 1, 10:30 and 11:00 OOF 3, then 0 and 0.
        // Second user: 09:00 only the Workshop, 2; 09:30 WorkingElsewhere is listed first, 4;
        // 10:00 Workshop, 2; 10:30 Free is listed first, 0.
        String[][] expected = {{"ann@example.com", "002213300"}, {"bob@example.com", "002420000"}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], data.get(i).get("to"));
            assertEquals("1", data.get(i).get("status"));
            assertEquals("one digit per slot, window end included", expected[i][1], data.get(i).get("mergedFreeBusy"));
        }
    }

    @Test
    public void badWindowSendsNothing() {
        // "tomorrow" cannot be parsed as a start, so the result is empty.
        assertTrue(query("tomorrow", DAY + "11:00:00Z").getFreeBusyData().isEmpty());
        assertNull(caller.server.lastRequest("GetUserAvailability"));
    }
}
