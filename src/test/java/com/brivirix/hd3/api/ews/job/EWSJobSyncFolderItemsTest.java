/*
 * Tests EWSJobSyncFolderItems end to end for mail, calendar, contacts, tasks, notes and a shared
 * calendar read through availability. LocalFolder plays the local side: it hands the job its adds,
 * changes and deletes, and records each Sync collection the job passes back as XML. Every test
 * seeds the server mailbox, calls sync with a page size, and then checks both the server state and
 * the recorded XML. A single run sends the local changes first and then pages through the server's
 * changes until none are left.
 */
package com.brivirix.hd3.api.ews.job;

import static java.time.temporal.ChronoUnit.DAYS;
import static java.time.temporal.ChronoUnit.HOURS;
import static java.time.temporal.ChronoUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.CalendarProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.ContactsProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.NotesProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.TasksProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.BooleanElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar;
import com.brivirix.hd3.api.base.protocol.namespace.Email;
import com.brivirix.hd3.api.base.protocol.namespace.EnumerationElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.EWSAttachmentUtils;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.harness.PlainFile;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ServerId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kotlin.Pair;
import stubs.exchange.ServerMailbox;

/** J16-J18: folder item sync through EWSJobSyncFolderItems.run with the caller's sync adapter. */
@RunWith(RobolectricTestRunner.class)
public class EWSJobSyncFolderItemsTest {
    private final Caller caller = new Caller();
    private final ServerMailbox server = caller.server.mailbox();
    /**
     * Midnight UTC of the current day, so every date built from it is a whole number of hours from
     * a day boundary.
     */
    private final Instant today = Instant.now().truncatedTo(DAYS);

    public EWSJobSyncFolderItemsTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /** The caller's folder: serves its local changes, keeps the sync key, records each Sync collection handed to it. */
    static final class LocalFolder implements BaseJobSyncAdapter {
        /**
         * Starts at "0" and is replaced by each collection's sync key, so a second sync on the
         * same LocalFolder continues from the first.
         */
        String syncKey = "0";
        final List<AddElement> adds = new ArrayList<>();
        final List<ChangeElement> changes = new ArrayList<>();
        final List<DeleteElement> deletes = new ArrayList<>();
        final List<ChangeElement> childChanges = new ArrayList<>();
        final List<DeleteElement> childDeletes = new ArrayList<>();
        /**
         * Holds the XML of every collection since the last take, across all the pages of a run.
         */
        final StringBuilder received = new StringBuilder();

        @Override public boolean onCommandPrepare() { return true; }
        @Override public List<AddElement> getAddItemList() { return adds; }
        @Override public List<ChangeElement> getChangeItemList() { return changes; }
        @Override public List<DeleteElement> getDeleteItemList() { return deletes; }
        @Override public boolean isSupportChildUpSyncItem() { return true; }
        @Override public List<ChangeElement> getChildChangeItemList() { return childChanges; }
        @Override public List<DeleteElement> getChildDeleteItemList() { return childDeletes; }
        @Override public void onCommandExecuted() { }
        @Override public String getSyncKey() { return syncKey; }

        @Override
        public int parseElement(SyncElement element) {
            CollectionElement c = element.mCollection[0];
            // Whitespace around line breaks is removed, so assertions can match each collection as
            // one unbroken line.
            received.append(c.toString().replaceAll("\\s*\n\\s*", ""));
            if (c.mSyncKey != null) syncKey = c.mSyncKey.value();
            // The local lists are cleared after each parsed collection, so changes already sent
            // are not sent again; later adds are sent on the next sync.
            for (List<?> l : List.of(adds, changes, deletes, childChanges, childDeletes)) l.clear();
            // Status "1" becomes 0 and any other status is parsed as an integer; a collection with
            // no status throws here.
            return "1".equals(c.mStatus.value()) ? 0 : Integer.parseInt(c.mStatus.value());
        }

            /**
             * Returns the text gathered so far and empties the buffer, so each assertion sees only
             * the latest sync.
             */
            String take() {
            String s = received.toString();
            received.setLength(0);
            return s;
        }
    }

    private int sync(MailboxEntity box, LocalFolder local, int window) throws Exception {
        // An empty anonymous subclass is enough to create the operations object for this account
        // and mailbox.
        EWSOperations ops = new EWSOperations(caller.context, caller.account, box, caller.alarm, caller.factory) { };
        // The window is passed as both Config values, and the returned code is the job's result
        // for the run.
        return new EWSJobSyncFolderItems(caller.context, ops, caller.factory, null, local, box,
                new EWSJobSyncProxy.Config(window, window)).run(caller.account, ops.getProperties());
    }

    private static NxFolderPermission perm(boolean owner, int read) {
        // One flag fills all five owner permissions; the two others stay false, and read is the
        // read level.
        return new NxFolderPermission(owner, owner, owner, owner, owner, false, false, read);
    }

    private static int count(String text, String part) {
        // The limit -1 keeps trailing empty strings, so a match at the very end still counts:
        // "aXbX" split on "X" gives three pieces, which is 2 matches.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    private static String span(Instant start, int hours) {
        // A one-hour span gives matching Start and End elements in the server's item XML.
        return "<t:Start>" + start + "</t:Start><t:End>" + start.plus(hours, HOURS) + "</t:End>";
    }

    private static String eas(Instant t) {
        // Cuts to whole seconds and drops the dashes and colons, so 2030-01-02T09:00:00Z becomes
        // 20300102T090000Z.
        return t.truncatedTo(SECONDS).toString().replace("-", "").replace(":", "");
    }

    private static String daily(Instant first, int count) {
        // The start date is the first ten characters of the Instant text, so it is the UTC date of
        // the first occurrence.
        return "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence><t:NumberedRecurrence><t:StartDate>"
                + first.toString().substring(0, 10) + "</t:StartDate><t:NumberOfOccurrences>" + count
                + "</t:NumberOfOccurrences></t:NumberedRecurrence></t:Recurrence>";
    }

    @Test
    public void downSyncsMail() throws Exception {
        String inbox = server.folderId("inbox");
        // A lookback value of 3, which the run stores as the last lookback it used.
        MailboxEntity box = caller.mailbox(10, inbox, 0, "syncLookback", 3);
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ids.add(server.addItem(inbox, "Message", "<t:Subject>m" + i + "</t:Subject><t:DateTimeReceived>"
                    + Instant.now().truncatedTo(SECONDS).minus(i, HOURS) + "</t:DateTimeReceived><t:IsRead>false</t:IsRead>"));
        }
        // This item is ten days old and falls outside the lookback, so it never appears in the
        // output.
        server.addItem(inbox, "Message", "<t:Subject>old</t:Subject><t:DateTimeReceived>" + today.minus(10, DAYS)
                + "</t:DateTimeReceived>");
        LocalFolder local = new LocalFolder();

        // A page size of 2 splits the five messages into pages of 2, 2 and 1, and the first two
        // pages carry MoreAvailable.
        assertEquals(0, sync(box, local, 2));
        String first = local.take();
        assertEquals(5, count(first, "<Add><Class>Email</Class>"));
        assertEquals(2, count(first, "<MoreAvailable/>"));
        assertFalse(first.contains(">old<"));
        verify(caller.factory.getMailboxRepository()).updateLastSyncLookback(box, 3);
        verify(caller.factory.getMessageRepository(), atLeastOnce()).deleteOutOfSyncRange(eq(box), any(), any(), anyLong());

        server.setRead(ids.get(0), true);
        // Property tag 0x1090 with value 2 comes back as Flag Status 2 in the change.
        server.update(ids.get(1), "<t:Subject>m2 edited</t:Subject><t:ExtendedProperty><t:ExtendedFieldURI "
                + "PropertyTag=\"0x1090\" PropertyType=\"Integer\"/><t:Value>2</t:Value></t:ExtendedProperty>");
        server.delete(ids.get(2));
        server.addMessage(inbox, "ann@example.com", "m6", "new");
        Instant meeting = today.plus(1, DAYS).plus(14, HOURS);
        server.addItem(inbox, "MeetingRequest", "<t:Subject>review</t:Subject>" + span(meeting, 1));
        // Only m6 and the meeting request are new, which gives exactly two Adds.
        assertEquals(0, sync(box, local, 10));
        String second = local.take();
        assertEquals(2, count(second, "<Add>"));
        assertTrue(second.contains("<MeetingRequest><AllDayEvent>0</AllDayEvent><StartTime>" + eas(meeting) + "</StartTime>"));
        assertTrue(second.contains("<EndTime>" + eas(meeting.plus(1, HOURS)) + "</EndTime>"));
        assertTrue(second.contains("<To>\"Test User\" <user@example.com></To><From>\"ann@example.com\" <ann@example.com></From>"
                + "<Subject>m6</Subject>"));
        assertTrue(second.contains("<Body><Type>1</Type><Data>new</Data></Body>"));
        assertTrue(second.contains("<Delete><ServerId>" + ids.get(2) + "</ServerId></Delete>"));
        // The read-flag change carries the item's new change key together with Read 1.
        assertTrue(second.contains("<ServerId>" + ids.get(0) + "</ServerId><ChangeKey>CQAAAB2</ChangeKey>"
                + "<ApplicationData><Email><Read>1</Read></Email>"));
        assertTrue(second.contains("<Subject>m2 edited</Subject>") && second.contains("<Flag><Status>2</Status>"));
    }

    @Test
    public void downSyncsCalendarWithSeriesAndException() throws Exception {
        String cal = server.folderId("calendar");
        // A calendar mailbox of type 65, with no lookback value set.
        MailboxEntity box = caller.mailbox(20, cal, 65);
        Instant tomorrow = today.plus(1, DAYS);
        server.addItem(cal, "CalendarItem", "<t:Subject>single</t:Subject>" + span(tomorrow, 1));
        // A single item 30 days back is left out, while the series below, which starts on the same
        // day, is included.
        server.addItem(cal, "CalendarItem", "<t:Subject>past</t:Subject>" + span(today.minus(30, DAYS), 1));
        Instant first = today.minus(30, DAYS).plus(9, HOURS);
        String series = server.addItem(cal, "CalendarItem", "<t:Subject>daily</t:Subject>" + span(first, 1) + daily(first, 60));
        // Occurrence 32 of a daily series is its first start plus 31 days: today minus 30 days
        // plus 31 days plus 9 hours, which is tomorrow at 09:00, the ExceptionStartTime checked
        // below.
        server.updateOccurrence(series, 32, "<t:Subject>moved</t:Subject>" + span(tomorrow.plus(12, HOURS), 1));
        LocalFolder local = new LocalFolder();

        assertEquals(0, sync(box, local, 10));
        String text = local.take();
        assertTrue(text.contains("<Subject>single</Subject>"));
        assertFalse(text.contains("past"));
        assertTrue(text.contains("<StartTime>" + eas(first) + "</StartTime><EndTime>" + eas(first.plus(1, HOURS))
                + "</EndTime><Subject>daily</Subject>"));
        // The 60 daily occurrences come back as Recurrence Type 0 with Occurrences 60 and Interval
        // 1.
        assertTrue(text.contains("<Recurrence><Type>0</Type><Occurrences>60</Occurrences><Interval>1</Interval></Recurrence>"));
        assertTrue(text.contains("<Exception><ExceptionStartTime>" + eas(tomorrow.plus(9, HOURS))
                + "</ExceptionStartTime><Subject>moved</Subject><StartTime>" + eas(tomorrow.plus(12, HOURS))));
    }

    private static ApplicationDataElement email(String read, Email.FlagElement flag, String category) {
        // Only Read, Categories and Flag are set, and every other email property is left null.
        return ApplicationDataElement.createInstance(EmailProperties.createInstance(null, null, null, null, null, null, null,
                null, null, null, read, null, category == null ? null : Email.CategoriesElement.createInstance(
                        new Email.CategoryElement[]{Email.CategoryElement.createInstance(category)}),
                null, null, flag, null), null, null, null);
    }

    @Test
    public void upSyncsMail() throws Exception {
        String drafts = server.folderId("drafts");
        // The drafts mailbox with full owner rights and read level 3.
        MailboxEntity box = caller.mailbox(30, drafts, 3, "permission", perm(true, 3));
        String a = server.addItem(drafts, "Message", "<t:Subject>a</t:Subject><t:IsRead>false</t:IsRead>");
        String b = server.addItem(drafts, "Message", "<t:Subject>b</t:Subject>");
        File mime = new File(caller.files, "draft.eml");
        Files.writeString(mime.toPath(), "Subject: new draft\r\nTo: bob@example.com\r\n\r\nhello\r\n");
        LocalFolder local = new LocalFolder();
        // start and due: the local dates and, one hour later, the UTC ones
        local.changes.add(ChangeElement.createInstance(new ServerId(a), email("1", Email.FlagElement.createInstance(null, "2",
                "Follow up", null, null, "2030-01-02T00:00:00.000Z", "2030-01-03T00:00:00.000Z", "2030-01-02T01:00:00.000Z",
                "2030-01-03T01:00:00.000Z", null, null, null, null), "Red")));
        local.deletes.add(DeleteElement.createInstance(new ServerId(b)));
        ApplicationDataElement draft = email(null, null, null);
        draft.mEmail.mDraftBody = new DraftBody();
        draft.mEmail.mDraftBody.rfc822File = new PlainFile(mime);
        // Added with client id c1, which the Add response quotes back with the new server id.
        local.adds.add(AddElement.createInstance("Email", null, "c1", null, draft, false));

        assertEquals(0, sync(box, local, 10));
        String created = server.find(drafts, "new draft");
        // The draft is created from the MIME file, so its server body is the text after the blank
        // line.
        assertEquals("hello", server.get(created, "Body").trim());
        assertTrue(local.take().contains("<Responses><Add><Class>Email</Class><ServerId>" + created
                + "</ServerId><ChangeKey>CQAAAB1</ChangeKey><ClientId>c1</ClientId><Status>1</Status>"));
        assertEquals("true", server.get(a, "IsRead"));
        String xml = server.xml(a);
        // 0x1090 equals 4240 decimal, the form in which the server's XML records the flag-status
        // tag.
        assertTrue(xml.contains("<t:String>Red</t:String>") && xml.contains("PropertyTag=\"4240\" PropertyType=\"Integer\"/><t:Value>2<"));
        assertTrue(xml.contains("PropertyId=\"33028\" PropertyType=\"SystemTime\"/><t:Value>2030-01-02T00:00:00"));
        assertTrue(xml.contains("PropertyId=\"34071\" PropertyType=\"SystemTime\"/><t:Value>2030-01-03T01:00:00"));
        assertNull(server.find(drafts, "b"));
        // The delete moves the item to deleteditems rather than removing it from the server.
        assertNotNull(server.find(server.folderId("deleteditems"), "b"));
        // The new change key of the changed item is saved for mailbox 30.
        verify(caller.factory.getMessageRepository()).updateChangeKey(eq(30L), argThat(l -> l.get(0).getServerId().equals(a)));

        // an add the server refuses is answered as failed
        local.adds.add(AddElement.createInstance("Email", null, "c2", null, draft, false));
        // Only the next CreateItem fails, so c2 is refused while the sync itself still returns 0.
        caller.server.failNext("CreateItem", "ErrorQuotaExceeded", "The mailbox quota is exceeded.");
        assertEquals(0, sync(box, local, 10));
        // The refused add is answered with Status 4 and no ServerId.
        assertTrue(local.take().contains("<Add><Class>Email</Class><ClientId>c2</ClientId><Status>4</Status></Add>"));
    }

    private static ApplicationDataElement appointment(String subject, Instant start, Calendar.RecurrenceElement recurrence) {
        // Start and end one hour apart in the eas format; every other field stays the same for all
        // appointments.
        return ApplicationDataElement.createInstance(CalendarProperties.createInstance(null, "0", null, eas(start),
                eas(start.plus(1, HOURS)), subject, null, null, null, null, null, "2", null, null, null, null,
                null, null, recurrence, null), "", "1", null);
    }

    @Test
    public void upSyncsCalendarWithOccurrences() throws Exception {
        String cal = server.folderId("calendar");
        MailboxEntity box = caller.mailbox(40, cal, 65);
        // Today plus 33 hours is tomorrow at 09:00 UTC, the start of every item in this test.
        Instant first = today.plus(33, HOURS);
        String series = server.addItem(cal, "CalendarItem", "<t:Subject>daily</t:Subject>" + span(first, 1) + daily(first, 10));
        String single = server.addItem(cal, "CalendarItem", "<t:Subject>single</t:Subject>" + span(first, 1));
        LocalFolder local = new LocalFolder();
        // The values of this recurrence come back on the server, as asserted below, as weekly on
        // Monday with interval 1 and 4 occurrences.
        local.adds.add(AddElement.createInstance("Calendar", null, "c1", null, appointment("weekly", first,
                Calendar.RecurrenceElement.createInstance("1", "4", "1", "2", null, null, null, null, null, null, null)), false));
        // the last weekday of each month, with no Interval (every month)
        local.adds.add(AddElement.createInstance("Calendar", null, "c2", null, appointment("month end", first,
                Calendar.RecurrenceElement.createInstance("3", "4", null, "62", null, "5", null, null, null, null, null)), false));
        ApplicationDataElement edited = appointment("daily edited", first, null);
        // a change that leaves the all-day flag out
        edited.mCalendar.mAllDayEvent = null;
        File agenda = new File(caller.files, "agenda.txt");
        Files.writeString(agenda.toPath(), "agenda");
        AirSyncBase.AddElement attachment = new AirSyncBase.AddElement();
        attachment.mClientId = new StringElement("a1");
        attachment.mContent = new StringElement(agenda.getPath());
        // The content is a file path, marked by the NxDataType attribute, and the attachment is
        // uploaded from that file.
        attachment.mContent.setAttribute("NxDataType", "FilePath");
        attachment.mDisplayName = new StringElement("agenda.txt");
        attachment.mMethod = new EnumerationElement("1");
        edited.mAttachments = new AirSyncBase.AttachmentsElement();
        edited.mAttachments.mAdd = new AirSyncBase.AddElement[]{attachment};
        local.changes.add(ChangeElement.createInstance(new ServerId(series), edited));
        local.deletes.add(DeleteElement.createInstance(new ServerId(single)));
        // The moved occurrence is the one two days after the first; its new start, first plus 51
        // hours, is that day at 12:00.
        ChangeElement moved = ChangeElement.createInstance(new ServerId(series), appointment("moved", first.plus(51, HOURS), null));
        moved.mInstanceId = new StringElement(eas(first.plus(2, DAYS)));
        local.childChanges.add(moved);
        // Deletes the occurrence four days after the first start, which comes back below as a
        // Deleted exception.
        local.childDeletes.add(DeleteElement.createInstance(new ServerId(series), eas(first.plus(4, DAYS)), null));

        assertEquals(0, sync(box, local, 10));
        String weekly = server.find(cal, "weekly");
        assertTrue(server.xml(weekly).contains("<t:WeeklyRecurrence><t:Interval>1</t:Interval><t:DaysOfWeek>Monday</t:DaysOfWeek>"
                + "</t:WeeklyRecurrence><t:NumberedRecurrence><t:StartDate>" + first.toString().substring(0, 10)
                + "</t:StartDate><t:NumberOfOccurrences>4</t:NumberOfOccurrences>"));
        // The monthly values come back as the Weekday day set with index Last and Interval 1,
        // although the add left Interval out.
        assertTrue(server.xml(server.find(cal, "month end")).contains("<t:RelativeMonthlyRecurrence><t:Interval>1</t:Interval>"
                + "<t:DaysOfWeek>Weekday</t:DaysOfWeek><t:DayOfWeekIndex>Last</t:DayOfWeekIndex></t:RelativeMonthlyRecurrence>"));
        assertEquals("daily edited", server.get(series, "Subject"));
        assertNull(server.find(cal, "single"));
        // the down-sync of the same run reads the series back with its changed and deleted occurrences
        String text = local.take();
        // The new weekly series is answered with its server id, the first change key and client id
        // c1.
        assertTrue(text.contains("<ServerId>" + weekly + "</ServerId><ChangeKey>CQAAAB1</ChangeKey><ClientId>c1</ClientId><Status>1</Status>"));
        assertTrue(text.contains("<Exception><Deleted>1</Deleted><ExceptionStartTime>" + eas(first.plus(4, DAYS))));
        // the change's Response names the plain attachment it added by its client id
        String reference = new EWSAttachmentUtils.FileReference().build(series, server.attachmentIds(series).get(0));
        assertTrue(text.contains("<Attachment><FileReference>" + reference + "</FileReference><ContentLocation>a1</ContentLocation>"));
        assertTrue(text.contains("<ExceptionStartTime>" + eas(first.plus(2, DAYS)) + "</ExceptionStartTime><Subject>moved"
                + "</Subject><StartTime>" + eas(first.plus(51, HOURS))));
    }

    /** ApplicationData of a contact (first name), task or note (subject) called name. */
    private static ApplicationDataElement pim(String klass, String name) {
        // Contacts are named by first name, tasks by subject, and any other class falls through to
        // a note named by subject.
        switch (klass) {
            case "Contacts":
                ContactsProperties c = ContactsProperties.createInstance(name + " Lee");
                c.mFirstName = new StringElement(name);
                c.mLastName = new StringElement("Lee");
                return ApplicationDataElement.createInstance(c, null, null);
            case "Tasks":
                return ApplicationDataElement.createInstance(new TasksProperties(null, null, null, null,
                        BooleanElement.createInstance("0"), null, null, null, null, null, null, null, null, null, null,
                        new StringElement(name), null, null, null), "", "1");
            default:
                return ApplicationDataElement.createInstance(NotesProperties.createInstance(null, null, name, null, null, null),
                        "text of " + name, "1");
        }
    }

    /** J17 and J16 for the other classes: local add, change and delete, then the folder read back. */
    @Test
    public void syncsContactsTasksAndNotes() throws Exception {
        // Each row gives the class, the folder, the number used as both mailbox id and type, the
        // server item type, the field the name is stored in, and the expected start of the changed
        // item's data.
        String[][] classes = {{"Contacts", "contacts", "66", "Contact", "GivenName", "<FirstName>changed</FirstName><LastName>Lee"},
                {"Tasks", "tasks", "67", "Task", "Subject", "<Complete>0</Complete><Importance>1</Importance><Sensitivity>0</Sensitivity><Subject>changed"},
                {"Notes", "notes", "72", "Message", "Subject", "<Subject>changed</Subject>"}};
        for (String[] c : classes) {
            String folder = server.folderId(c[1]);
            MailboxEntity box = caller.mailbox(Long.parseLong(c[2]), folder, Integer.parseInt(c[2]));
            // Notes are messages with the sticky-note item class; without it they would be plain
            // messages.
            String note = c[0].equals("Notes") ? "<t:ItemClass>IPM.StickyNote</t:ItemClass>" : "";
            String kept = server.addItem(folder, c[3], "<t:" + c[4] + ">old</t:" + c[4] + ">" + note);
            String gone = server.addItem(folder, c[3], "<t:" + c[4] + ">gone</t:" + c[4] + ">" + note);
            LocalFolder local = new LocalFolder();
            local.adds.add(AddElement.createInstance(c[0], null, "c1", null, pim(c[0], "added"), false));
            local.changes.add(ChangeElement.createInstance(new ServerId(kept), pim(c[0], "changed")));
            local.deletes.add(DeleteElement.createInstance(new ServerId(gone)));

            assertEquals(0, sync(box, local, 10));
            assertEquals(c[0], "changed", server.get(kept, c[4]));
            List<String> left = server.itemIds(folder);
            assertEquals(c[0], 2, left.size());
            // After the delete the folder holds the kept item first and the added one second.
            String added = left.get(1);
            assertEquals(c[0], "added", server.get(added, c[4]));
            String text = local.take();
            assertTrue(c[0], text.contains("<ServerId>" + added + "</ServerId><ChangeKey>CQAAAB1</ChangeKey><ClientId>c1</ClientId>"));
            // The changed item is read back in the same run as an Add with its second change key.
            assertTrue(c[0], text.contains("<Add><Class>" + c[0] + "</Class><ServerId>" + kept + "</ServerId><ChangeKey>CQAAAB2"
                    + "</ChangeKey><ApplicationData><" + c[0] + ">" + c[5]));
        }
        assertEquals("IPM.StickyNote", server.get(server.find(server.folderId("notes"), "added"), "ItemClass"));
    }

    @Test
    public void availabilityShowsSharedCalendarAsItems() throws Exception {
        ServerMailbox bob = caller.server.addMailbox("bob@example.com", "Bob");
        Instant tomorrow = today.plus(1, DAYS);
        bob.addItem(bob.folderId("calendar"), "CalendarItem", "<t:Subject>Dentist</t:Subject><t:Location>Town</t:Location>"
                + span(tomorrow.plus(10, HOURS), 1));
        // The server id of this mailbox is the other user's address, not a folder id.
        MailboxEntity box = caller.mailbox(50, "bob@example.com", 65);
        // The share address is what lets the job ask for the other user's availability.
        when(caller.factory.getCalendarRepository().getShareEmailAddress(box)).thenReturn("bob@example.com");
        // The availability window runs from today to seven days later, which covers the dentist
        // item.
        when(caller.factory.getEWSRepository().getUserAvailabilityTimeWindow())
                .thenReturn(new Pair<>(Date.from(today), Date.from(today.plus(7, DAYS))));
        LocalFolder local = new LocalFolder();

        assertEquals(0, sync(box, local, 10));
        // The local items from availability are cleared before the new ones are handed over.
        verify(caller.factory.getEWSRepository()).clearEWSItems(box);
        String text = local.take();
        // Availability results arrive under a fixed sync key, all in one collection.
        assertTrue(text.startsWith("<Collection><Class>Calendar</Class><SyncKey>free-busy-sync-state</SyncKey>"));
        assertTrue(text.contains("<AllDayEvent>0</AllDayEvent><StartTime>" + eas(tomorrow.plus(10, HOURS))
                + "</StartTime><EndTime>" + eas(tomorrow.plus(11, HOURS)) + "</EndTime><Subject>Dentist</Subject>"
                + "<NewLocation><DisplayName>Town</DisplayName></NewLocation><BusyStatus>2</BusyStatus>"));
        assertEquals(1, count(text, "<Collection>"));
    }

    @Test
    public void syncRules() throws Exception {
        // a change whose change key the caller holds is skipped; a batch item the server stopped is fetched alone
        String inbox = server.folderId("inbox");
        MailboxEntity box = caller.mailbox(10, inbox, 0, "syncLookback", 6);
        String known = server.addItem(inbox, "Message", "<t:Subject>known</t:Subject>");
        server.addItem(inbox, "Message", "<t:Subject>stopped</t:Subject>");
        server.addItem(inbox, "Message", "<t:Subject>plain</t:Subject>");
        // The known item's change key counts as already held, so its change is filtered out.
        when(caller.factory.getMessageRepository().isFilterSameChangeKey(eq(10L), eq(known), any())).thenReturn(true);
        // The first GetItem batch fails, and the items it covered are fetched one at a time.
        caller.server.failNext("GetItem", "ErrorBatchProcessingStopped", "Batch processing stopped.");
        LocalFolder local = new LocalFolder();
        assertEquals(0, sync(box, local, 10));
        String text = local.take();
        assertTrue(text.contains("<Subject>stopped</Subject>") && text.contains("<Subject>plain</Subject>"));
        assertFalse(text.contains("known"));

        // a widened lookback ends the sync with status 3 before any request and records the lookback
        Bean.values(box).put("syncLookback", 3);
        // The last lookback, 1, is smaller than the current one, 3, which counts as a widening.
        Bean.values(box).put("lastSyncLookback", 1);
        caller.server.clearRequests();
        assertEquals(3, sync(box, local, 10));
        assertNull(caller.server.lastRequest("SyncFolderItems"));
        // The collection handed over has Status 4 and empty Responses, and the run returns 3.
        assertTrue(local.take().endsWith("<Status>4</Status><Responses></Responses></Collection>"));
        verify(caller.factory.getMailboxRepository()).updateLastSyncLookback(box, 3);

        // no read access: success without a request
        MailboxEntity hidden = caller.mailbox(11, server.folderId("calendar"), 65, "permission", perm(false, 0));
        // Read level 0 ends the run with 0 and sends no SyncFolderItems.
        assertEquals(0, sync(hidden, new LocalFolder(), 10));
        assertNull(caller.server.lastRequest("SyncFolderItems"));

        // a time-only calendar without a share address fails before asking for availability
        MailboxEntity timeOnly = caller.mailbox(12, server.folderId("calendar"), 70, "permission", perm(false, 1));
        assertEquals(65632, sync(timeOnly, local, 10));
        assertNull(caller.server.lastRequest("GetUserAvailability"));
    }
}
