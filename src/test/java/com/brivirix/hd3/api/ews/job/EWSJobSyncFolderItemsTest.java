package com.brivirix.hd3.api.ews.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.CalendarProperties;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar;
import com.brivirix.hd3.api.base.protocol.namespace.Email;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.harness.PlainFile;
import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSJobSyncFolderItemsTest {
    private final Caller caller = new Caller();
    private final ServerMailbox server = caller.server.mailbox();

    public EWSJobSyncFolderItemsTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /** The caller's folder: serves its local changes, keeps the sync key, records each Sync collection it is handed. */
    static final class LocalFolder implements BaseJobSyncAdapter {
        String syncKey = "0";
        final List<AddElement> adds = new ArrayList<>();
        final List<ChangeElement> changes = new ArrayList<>();
        final List<DeleteElement> deletes = new ArrayList<>();
        final List<ChangeElement> childChanges = new ArrayList<>();
        final List<DeleteElement> childDeletes = new ArrayList<>();
        final List<CollectionElement> received = new ArrayList<>();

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
            received.add(c);
            if (c.mSyncKey != null) syncKey = c.mSyncKey.value();
            adds.clear();
            changes.clear();
            deletes.clear();
            childChanges.clear();
            childDeletes.clear();
            return "1".equals(c.mStatus.value()) ? 0 : Integer.parseInt(c.mStatus.value());
        }

        /** Everything received since the last call, rendered. */
        String take() {
            StringBuilder b = new StringBuilder();
            for (CollectionElement c : received) b.append(c);
            received.clear();
            return b.toString();
        }
    }

    private int sync(MailboxEntity box, LocalFolder local, int window) throws Exception {
        EWSOperations ops = new EWSOperations(caller.context, caller.account, box, caller.alarm, caller.factory) { };
        return new EWSJobSyncFolderItems(caller.context, ops, caller.factory, null, local, box,
                new EWSJobSyncProxy.Config(window, window)).run(caller.account, ops.getProperties());
    }

    private static int count(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    private static String received(Instant t) {
        return "<t:DateTimeReceived>" + t.truncatedTo(ChronoUnit.SECONDS) + "</t:DateTimeReceived>";
    }

    @Test
    public void downSyncsMail() throws Exception {
        String inbox = server.folderId("inbox");
        MailboxEntity box = caller.mailbox(10, inbox, 0, "syncLookback", 3);
        Instant now = Instant.now();
        List<String> ids = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            ids.add(server.addItem(inbox, "Message", "<t:Subject>m" + i + "</t:Subject><t:Body BodyType=\"Text\">body " + i
                    + "</t:Body>" + received(now.minus(i, ChronoUnit.HOURS)) + "<t:IsRead>false</t:IsRead>"));
        }
        server.addItem(inbox, "Message", "<t:Subject>old</t:Subject>" + received(now.minus(10, ChronoUnit.DAYS)));
        LocalFolder local = new LocalFolder();

        assertEquals(0, sync(box, local, 2));
        String first = local.take();
        System.out.println(first);
        assertEquals(5, count(first, "<Subject>m"));
        assertEquals(0, count(first, "<Subject>old"));
        assertEquals(2, count(first, "<MoreAvailable/>"));
        verify(caller.factory.getMailboxRepository()).updateLastSyncLookback(box, 3);
        verify(caller.factory.getMessageRepository(), atLeastOnce()).deleteOutOfSyncRange(eq(box), any(), any(), anyLong());

        server.setRead(ids.get(0), true);
        server.update(ids.get(1), "<t:Subject>m2 edited</t:Subject><t:ExtendedProperty><t:ExtendedFieldURI PropertyTag=\"0x1090\" "
                + "PropertyType=\"Integer\"/><t:Value>2</t:Value></t:ExtendedProperty>");
        server.delete(ids.get(2));
        String added = server.addItem(inbox, "Message", "<t:Subject>m6</t:Subject>" + received(now));

        assertEquals(0, sync(box, local, 10));
        String second = local.take();
        System.out.println(second);
    }

    private static String span(Instant start, int hours) {
        return "<t:Start>" + start + "</t:Start><t:End>" + start.plus(hours, ChronoUnit.HOURS) + "</t:End>";
    }

    @Test
    public void downSyncsCalendarWithSeriesAndException() throws Exception {
        String cal = server.folderId("calendar");
        MailboxEntity box = caller.mailbox(20, cal, 65);
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        String single = server.addItem(cal, "CalendarItem", "<t:Subject>single</t:Subject>" + span(today.plus(33, ChronoUnit.HOURS), 1));
        server.addItem(cal, "CalendarItem", "<t:Subject>past</t:Subject>" + span(today.minus(30, ChronoUnit.DAYS), 1));
        Instant first = today.minus(30, ChronoUnit.DAYS).plus(9, ChronoUnit.HOURS);
        String series = server.addItem(cal, "CalendarItem", "<t:Subject>daily</t:Subject>" + span(first, 1)
                + "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence><t:NumberedRecurrence><t:StartDate>"
                + first.toString().substring(0, 10) + "</t:StartDate><t:NumberOfOccurrences>60</t:NumberOfOccurrences>"
                + "</t:NumberedRecurrence></t:Recurrence>");
        server.updateOccurrence(series, 32, "<t:Subject>moved</t:Subject>" + span(today.plus(36, ChronoUnit.HOURS), 1));
        LocalFolder local = new LocalFolder();

        assertEquals(0, sync(box, local, 10));
        String text = local.take();
        System.out.println(text);

        server.update(single, "<t:Subject>single edited</t:Subject>");
        server.delete(series);
        assertEquals(0, sync(box, local, 10));
        text = local.take();
        System.out.println(text);
    }

    @Test
    public void downSyncsContactsTasksAndNotes() throws Exception {
        String[][] classes = {
                {"contacts", "66", "Contact", "<t:GivenName>Ann</t:GivenName><t:Surname>Lee</t:Surname><t:CompanyName>Acme</t:CompanyName>"
                        + "<t:EmailAddresses><t:Entry Key=\"EmailAddress1\">ann@example.com</t:Entry></t:EmailAddresses>",
                        "<t:CompanyName>Other</t:CompanyName>"},
                {"tasks", "67", "Task", "<t:Subject>todo</t:Subject><t:DueDate>2030-01-02T00:00:00Z</t:DueDate>", "<t:Subject>todo later</t:Subject>"},
                {"notes", "72", "Message", "<t:ItemClass>IPM.StickyNote</t:ItemClass><t:Subject>note</t:Subject>"
                        + "<t:Body BodyType=\"Text\">remember</t:Body>", "<t:Subject>note edited</t:Subject>"}};
        for (String[] c : classes) {
            String folder = server.folderId(c[0]);
            MailboxEntity box = caller.mailbox(Long.parseLong(c[1]), folder, Integer.parseInt(c[1]));
            String kept = server.addItem(folder, c[2], c[3]);
            String gone = server.addItem(folder, c[2], c[3]);
            LocalFolder local = new LocalFolder();
            assertEquals(0, sync(box, local, 10));
            System.out.println(local.take());
            server.update(kept, c[4]);
            server.delete(gone);
            assertEquals(0, sync(box, local, 10));
            System.out.println(local.take());
        }
    }

    private static ApplicationDataElement email(String read, Email.FlagElement flag, String category) {
        return ApplicationDataElement.createInstance(EmailProperties.createInstance(null, null, null, null, null, null, null,
                null, null, null, read, null, category == null ? null : Email.CategoriesElement.createInstance(
                        new Email.CategoryElement[]{Email.CategoryElement.createInstance(category)}),
                null, null, flag, null), null, null, null);
    }

    @Test
    public void upSyncsMail() throws Exception {
        String drafts = server.folderId("drafts");
        MailboxEntity box = caller.mailbox(30, drafts, 3, "permission", new NxFolderPermission(true, true, true, true, true, false, false, 3));
        String a = server.addItem(drafts, "Message", "<t:Subject>a</t:Subject><t:IsRead>false</t:IsRead>");
        String b = server.addItem(drafts, "Message", "<t:Subject>b</t:Subject>");
        File mime = new File(caller.files, "draft.eml");
        Files.writeString(mime.toPath(), "Subject: new draft\r\nTo: bob@example.com\r\n\r\nhello\r\n");
        LocalFolder local = new LocalFolder();
        local.changes.add(ChangeElement.createInstance(new ServerId(a), email("1",
                Email.FlagElement.createInstance(null, "2", "Follow up", null, null, null, null, null, null, null, null, null, null), "Red")));
        local.deletes.add(DeleteElement.createInstance(new ServerId(b)));
        ApplicationDataElement draft = email(null, null, null);
        draft.mEmail.mDraftBody = new DraftBody();
        draft.mEmail.mDraftBody.rfc822File = new PlainFile(mime);
        local.adds.add(AddElement.createInstance("Email", null, "c1", null, draft, false));

        assertEquals(0, sync(box, local, 10));
        System.out.println(local.take());
        System.out.println(server.xml(a));
        String created = server.find(drafts, "new draft");
        System.out.println(server.xml(created));
        System.out.println(server.itemIds(server.folderId("deleteditems")));
    }

    private static String eas(Instant t) {
        return t.toString().replace("-", "").replace(":", "");
    }

    private static ApplicationDataElement appointment(String subject, Instant start, Calendar.RecurrenceElement recurrence) {
        return ApplicationDataElement.createInstance(CalendarProperties.createInstance(null, "0", null, eas(start),
                eas(start.plus(1, ChronoUnit.HOURS)), subject, null, null, null, null, null, "2", null, null, null, null,
                null, null, recurrence, null), "", "1", null);
    }

    @Test
    public void upSyncsCalendarWithOccurrences() throws Exception {
        String cal = server.folderId("calendar");
        MailboxEntity box = caller.mailbox(40, cal, 65);
        Instant first = Instant.now().truncatedTo(ChronoUnit.DAYS).plus(33, ChronoUnit.HOURS);
        String series = server.addItem(cal, "CalendarItem", "<t:Subject>daily</t:Subject>" + span(first, 1)
                + "<t:Recurrence><t:DailyRecurrence><t:Interval>1</t:Interval></t:DailyRecurrence><t:NumberedRecurrence><t:StartDate>"
                + first.toString().substring(0, 10) + "</t:StartDate><t:NumberOfOccurrences>10</t:NumberOfOccurrences>"
                + "</t:NumberedRecurrence></t:Recurrence>");
        String single = server.addItem(cal, "CalendarItem", "<t:Subject>single</t:Subject>" + span(first, 1));
        LocalFolder local = new LocalFolder();
        local.adds.add(AddElement.createInstance("Calendar", null, "c1", null, appointment("weekly", first,
                Calendar.RecurrenceElement.createInstance("1", "4", "1", "2", null, null, null, null, null, null, null)), false));
        local.changes.add(ChangeElement.createInstance(new ServerId(series), appointment("daily edited", first, null)));
        local.deletes.add(DeleteElement.createInstance(new ServerId(single)));
        ChangeElement moved = ChangeElement.createInstance(new ServerId(series),
                appointment("moved", first.plus(51, ChronoUnit.HOURS), null));
        moved.mInstanceId = new StringElement(eas(first.plus(2, ChronoUnit.DAYS)));
        local.childChanges.add(moved);
        local.childDeletes.add(DeleteElement.createInstance(new ServerId(series), eas(first.plus(4, ChronoUnit.DAYS)), null));

        assertEquals(0, sync(box, local, 10));
        System.out.println(local.take());
        System.out.println(server.xml(series));
        System.out.println(server.xml(server.find(cal, "weekly")));
    }
}
