/*
 * Checks that EWSSendMeetingResponse.sendMeetingForward forwards a recurring meeting, either one
 * occurrence or the whole series, to another mailbox. The returned code is compared each time. The
 * recipient's inbox and the caller's Sent Items are checked for the message that arrived, its
 * start and its body. A start that matches no occurrence, and a deleted series, must both fail
 * without delivering anything.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.ews.harness.Caller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSSendMeetingResponseTest {
    private final Caller caller = new Caller();
    private final ServerMailbox me = caller.server.mailbox();
    private final ServerMailbox carol = caller.server.addMailbox("carol@example.com", "Carol");
    /**
     * The series is created in the caller's own calendar when the test instance is built, so every
     * test starts from the same five occurrences.
     */
    private final String calendar = me.folderId("calendar");
    /** A daily stand-up, 5 times from 2030-01-07 09:00 UTC. */
    private final String series = me.addItem(calendar, "CalendarItem", "<t:Subject>Standup</t:Subject>"
            + "<t:Body BodyType=\"Text\">Daily</t:Body><t:Start>2030-01-07T09:00:00Z</t:Start><t:End>2030-01-07T09:15:00Z</t:End>"
            + "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence><t:NumberedRecurrence>"
            + "<t:StartDate>2030-01-07Z</t:StartDate><t:NumberOfOccurrences>5</t:NumberOfOccurrences></t:NumberedRecurrence></t:Recurrence>");

    public EWSSendMeetingResponseTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Each call builds a new operation and a mutable recipient map of address to display name. An
     * empty originalStart means the whole series.
     */
    private int forward(String masterId, String originalStart, String body, boolean html) {
        return new EWSSendMeetingResponse(caller.context, caller.account, caller.alarm, caller.factory)
                .sendMeetingForward(calendar, masterId, originalStart, body, html, new HashMap<>(Map.of("carol@example.com", "Carol")));
    }

    @Test
    public void forwardsOneOccurrenceWithANewBody() {
        // A start in compact basic form picks the third occurrence. The delivered MeetingRequest
        // carries that occurrence's start, and with html true the new body opens the message body
        // unchanged.
        assertEquals(0, forward(series, "20300109T090000Z", "<b>Join us</b>", true));

        List<String> got = carol.itemIds(carol.folderId("inbox"));
        assertEquals(1, got.size());
        assertEquals("MeetingRequest", carol.type(got.get(0)));
        assertEquals("2030-01-09T09:00:00Z", carol.get(got.get(0), "Start"));
        assertTrue(carol.get(got.get(0), "Body").startsWith("<b>Join us</b>"));
        // One copy of the forward is left in the caller's Sent Items.
        assertEquals(1, me.itemIds(me.folderId("sentitems")).size());
    }

    @Test
    public void forwardsTheWholeSeriesOrFailsWithoutTheItem() {
        // With an empty start the forwarded request starts at the series' first occurrence.
        assertEquals(0, forward(series, "", "See <you>", false));
        String got = carol.itemIds(carol.folderId("inbox")).get(0);
        assertEquals("2030-01-07T09:00:00Z", carol.get(got, "Start"));
        // With html false the body is sent as text, so its angle brackets arrive escaped.
        assertTrue(carol.get(got, "Body").contains("See &lt;you&gt;"));

        // A start outside the five occurrences returns 65632, the same code as forwarding a
        // deleted series.
        assertEquals(65632, forward(series, "20300120T090000Z", "x", true));
        me.delete(series);
        assertEquals(65632, forward(series, "", "x", true));
        // Only the first successful forward reached the recipient, so neither failure delivered
        // anything.
        assertEquals(1, carol.itemIds(carol.folderId("inbox")).size());
    }
}
