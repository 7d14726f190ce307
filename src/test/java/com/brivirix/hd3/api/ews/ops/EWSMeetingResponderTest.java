/*
 * Tests meeting responses against a stub server in which a second mailbox organizes each meeting
 * and the account's mailbox is an attendee. invited() creates the organizer's calendar item and
 * the attendee's request and calendar item from the same properties. The responder reaches either
 * attendee item through the serverId of the local message that the repository mock returns for id
 * 8. Assertions read the attendee's recorded response, the organizer's inbox for the notice, and
 * the organizer's calendar for the attendee's tracked answer. The last test runs the responder
 * inside EWSJobMeetingResponse to check the job's result codes.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.job.EWSJobMeetingResponse;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.MessageRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSMeetingResponderTest {
    private final Caller caller = new Caller();
    private final ServerMailbox me = caller.server.mailbox();
    private final ServerMailbox boss = caller.server.addMailbox("boss@example.com", "Boss");
    private final MessageRepository messages = caller.factory.getMessageRepository();
    /**
     * One responder for the whole test, built from the same harness before the constructor body
     * runs.
     */
    private final EWSMeetingResponder responder = new EWSMeetingResponder(caller.context, caller.account, caller.alarm, caller.factory);

    public EWSMeetingResponderTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /** Boss's meeting with me as attendee: his calendar item, my request and my calendar item. Returns {request, my item}. */
    private String[] invited(String subject) {
        // Default: a single meeting lasting one hour.
        return invited(subject, "<t:Start>2030-02-01T10:00:00Z</t:Start><t:End>2030-02-01T11:00:00Z</t:End>");
    }

    private String[] invited(String subject, String when) {
        // The UID comes from the subject, so each invited() call creates a separate meeting; the
        // attendee starts with response Unknown.
        String props = "<t:Subject>" + subject + "</t:Subject>" + when
                + "<t:UID>" + subject + "-uid</t:UID><t:Organizer><t:Mailbox><t:Name>Boss</t:Name><t:EmailAddress>boss@example.com"
                + "</t:EmailAddress></t:Mailbox></t:Organizer><t:RequiredAttendees><t:Attendee><t:Mailbox><t:EmailAddress>"
                + me.email() + "</t:EmailAddress></t:Mailbox><t:ResponseType>Unknown</t:ResponseType></t:Attendee></t:RequiredAttendees>";
        // The organizer's copy is what the accept case later inspects for the attendee's recorded
        // answer.
        boss.addItem(boss.folderId("calendar"), "CalendarItem", props);
        // Index 0 is the request in the inbox and index 1 the calendar item; tests answer through
        // either one.
        return new String[]{me.addItem(me.folderId("inbox"), "MeetingRequest", props),
                me.addItem(me.folderId("calendar"), "CalendarItem", props)};
    }

    private String bossGot(String subject) {
        return boss.find(boss.folderId("inbox"), subject);
    }

    @Test
    public void acceptsTentativelyAcceptsAndDeclines() {
        String[] review = invited("Review");
        MeetingResponseRequest req = new MeetingResponseRequest();
        // The draft with id 77 is deleted once the response has been made, as the verify below
        // shows.
        req.mDraftMessageId = 77;
        req.mMessageId = 8;
        // The assertions in this test map response 1 to Accept, 2 to Tentative and 3 to a decline.
        req.mResponse = 1;
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", review[0]));
        assertTrue(responder.sendMeetingResponse(req));
        verify(messages).deleteMessageById(77, DeleteOptionParam.None);
        assertEquals("Accept", me.get(review[1], "MyResponseType"));
        assertNotNull(bossGot("Accepted: Review"));
        assertTrue(boss.xml(boss.find(boss.folderId("calendar"), "Review")).contains("ResponseType>Accept<"));

        String[] plan = invited("Plan");
        String[] party = invited("Party");
        req.mResponse = 2;
        req.mSendResponse = false;
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", plan[1]));
        // The assertions below expect this info to keep response 2 with no send, even though req
        // is changed afterwards.
        MeetingResponseInfo tentative = new MeetingResponseInfo(req, messages);
        req.mResponse = 3;
        req.mSendResponse = true;
        req.mComment = "Sorry, away";
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", party[0]));
        // Both answers go through a single execute call for the inbox.
        responder.execute("inbox", List.of(tentative, new MeetingResponseInfo(req, messages)));

        assertEquals("Tentative", me.get(plan[1], "MyResponseType"));
        // With mSendResponse false the answer is recorded, but the organizer gets no notice.
        assertNull(bossGot("Tentative: Plan"));
        // The decline's comment becomes the notice body, and the declined meeting moves from the
        // calendar to deleted items.
        assertEquals("Sorry, away", boss.get(bossGot("Declined: Party"), "Body"));
        assertNotNull(me.find(me.folderId("deleteditems"), "Party"));
        assertNull(me.find(me.folderId("calendar"), "Party"));

        // a comment without sending: the response is still recorded
        String[] lunch = invited("Lunch");
        req.mResponse = 2;
        req.mSendResponse = false;
        req.mComment = "Maybe";
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", lunch[1]));
        // With a comment and no send, the call still returns true.
        assertTrue(responder.sendMeetingResponse(req));
        assertEquals("Tentative", me.get(lunch[1], "MyResponseType"));
        assertNull(bossGot("Tentative: Lunch"));
    }

    @Test
    public void answersOneOccurrenceOfASeries() {
        // A weekly series on one weekday with eight occurrences.
        String[] standup = invited("Standup", "<t:Start>2030-01-07T09:00:00Z</t:Start><t:End>2030-01-07T09:15:00Z</t:End><t:Recurrence>"
                + "<t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Monday</t:DaysOfWeek></t:WeeklyRecurrence><t:NumberedRecurrence>"
                + "<t:StartDate>2030-01-07Z</t:StartDate><t:NumberOfOccurrences>8</t:NumberOfOccurrences></t:NumberedRecurrence></t:Recurrence>");
        MeetingResponseRequest req = new MeetingResponseRequest();
        req.mMessageId = 8;
        req.mResponse = 1;
        // The instance id names the third occurrence, two weeks after the first.
        req.mInstanceId = "20300121T090000Z";
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", standup[1]));
        assertTrue(responder.sendMeetingResponse(req));
        assertNotNull(bossGot("Accepted: Standup"));

        // a monthly series is walked by occurrence index: the 2nd, 28 days after the 1st
        String[] review = invited("Monthly", "<t:Start>2030-02-15T10:00:00Z</t:Start><t:End>2030-02-15T11:00:00Z</t:End><t:Recurrence>"
                + "<t:AbsoluteMonthlyRecurrence><t:Interval>1</t:Interval><t:DayOfMonth>15</t:DayOfMonth></t:AbsoluteMonthlyRecurrence>"
                + "<t:NumberedRecurrence><t:StartDate>2030-02-15Z</t:StartDate><t:NumberOfOccurrences>6</t:NumberOfOccurrences>"
                + "</t:NumberedRecurrence></t:Recurrence>");
        req.mInstanceId = "20300315T100000Z";
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", review[1]));
        assertTrue(responder.sendMeetingResponse(req));
        assertNotNull(bossGot("Accepted: Monthly"));
    }

    @Test
    public void theJobReportsWhetherTheResponseWasMade() throws Exception {
        String[] review = invited("Review");
        MeetingResponseRequest req = new MeetingResponseRequest();
        req.mMessageId = 8;
        req.mResponse = 1;
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", review[0]));
        MeetingResponseInfo good = new MeetingResponseInfo(req, messages);
        // Response 4 is none of the three values used above.
        req.mResponse = 4;
        MeetingResponseInfo unknownAnswer = new MeetingResponseInfo(req, messages);
        req.mResponse = 1;
        // The repository does not know the message.
        when(messages.getMessage(8)).thenReturn(null);
        MeetingResponseInfo unknownMessage = new MeetingResponseInfo(req, messages);
        // A plain mail rather than a meeting item.
        String note = me.addMessage(me.folderId("inbox"), "boss@example.com", "Note", "x");
        when(messages.getMessage(8)).thenReturn(Bean.of(MessageEntity.class, "serverId", note));
        MeetingResponseInfo notAMeeting = new MeetingResponseInfo(req, messages);

        for (MeetingResponseInfo bad : List.of(unknownAnswer, unknownMessage, notAMeeting)) {
            // Each bad info makes the job return 65632.
            assertEquals(65632, job(bad));
        }
        assertEquals(0, job(good));
        // Only the good info produced a notice in the organizer's inbox.
        assertEquals(1, boss.itemIds(boss.folderId("inbox")).size());
    }

    private int job(MeetingResponseInfo info) throws Exception {
        // The job runs with the responder's own properties.
        return new EWSJobMeetingResponse(caller.context, responder, List.of(info), caller.factory)
                .run(caller.account, responder.getProperties());
    }
}
