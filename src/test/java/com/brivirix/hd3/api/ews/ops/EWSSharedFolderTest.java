/*
 * Checks how EWSSharedFolder finds folders that a second mailbox shares with the caller's account
 * and mirrors them into local mailbox records. A full hierarchy sync and its incremental follow-up
 * are covered. When the sync request fails, the operation falls back to well-known folders. Other
 * tests list public folders and find calendars through Common Views shortcut items, an initiator's
 * address or an entry id. Folder levels are granted on the server stub, and the account and
 * mailbox repositories are Mockito mocks. Tests read what was written by capturing their
 * applyBatch, addDelegate and updateSyncKey calls.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.ews.EWSSCFolderHierarchyUtil;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.PIMOperations;
import com.brivirix.hd3.domain.model.BatchType;
import com.brivirix.hd3.domain.model.EWSAccount;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo.FolderId.AssociateType;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.status.EWSCapability;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kotlin.Pair;
import stubs.exchange.ServerMailbox;

/** J27-J30: a second user's mailbox shares folders with the caller's account. */
@RunWith(RobolectricTestRunner.class)
public class EWSSharedFolderTest {
    private static final String BOSS = "boss@example.com";
    /**
     * Limits getFolders to appointment folders, which is why mail and contact folders never appear
     * in those results.
     */
    private static final Set<EWSClassType> CALENDARS = EnumSet.of(EWSClassType.IPFAppointment);
    private final Caller caller = new Caller();
    private final String me = caller.server.mailbox().email();
    private final ServerMailbox boss = caller.server.addMailbox(BOSS, "Big Boss");
    /**
     * Both repositories come from the Caller's factory and are Mockito mocks, as the when and
     * verify calls on them require.
     */
    private final MailboxRepository boxes = caller.factory.getMailboxRepository();
    private final AccountRepository accounts = caller.factory.getAccountRepository();
    private final EWSSharedFolder op = new EWSSharedFolder(caller.context, caller.account, caller.alarm, caller.factory);
    private final JobFolderHierarchyDelegate.Callback callback = mock(JobFolderHierarchyDelegate.Callback.class);

    public EWSSharedFolderTest() throws Exception {
        // A mock returns null by default. The answer gives each createEmptyMailbox call a new
        // empty bean, so every inserted folder is its own entity.
        when(boxes.createEmptyMailbox()).thenAnswer(i -> Bean.of(MailboxEntity.class));
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Gives the caller's account the named level on the folder and returns the id so calls can be
     * nested.
     */
    private String grant(String folderId, String level) {
        boss.setPermission(folderId, me, level);
        return folderId;
    }

    /**
     * In the first test an unsaved entity with id -1 is the input, and the saved one with id 2
     * stands for what addDelegate returns.
     */
    private static AccountEntity shared(long id, boolean saved, String syncKey) {
        return Bean.of(AccountEntity.class, "id", id, "emailAddress", BOSS, "protocolType", 2, "saved", saved,
                "syncKey", syncKey);
    }

    /**
     * Keyed by display name in a TreeMap, so duplicate names keep only the last folder's type, and
     * comparing with Map.of ignores list order.
     */
    private static Map<String, Integer> types(List<EWSSharedFolderInfo> folders) {
        Map<String, Integer> r = new TreeMap<>();
        for (EWSSharedFolderInfo f : folders) r.put(f.getDisplayName(), f.getFolderType());
        return r;
    }

    /** The mailbox operations of every applyBatch call, as "Kind name/type". */
    private List<String> batches(List<MailboxEntity> out) {
        // The captor is built from the raw List class, since generic types are erased, which makes
        // the unchecked cast necessary.
        @SuppressWarnings("unchecked")
        ArgumentCaptor<List<Pair<BatchType, MailboxEntity>>> ops = ArgumentCaptor.forClass(List.class);
        // verify collects every applyBatch call since the mock was made, so a later call also
        // returns the batches of earlier syncs.
        verify(boxes, atLeastOnce()).applyBatch(ops.capture());
        List<String> r = new ArrayList<>();
        for (List<Pair<BatchType, MailboxEntity>> batch : ops.getAllValues()) {
            for (Pair<BatchType, MailboxEntity> p : batch) {
                r.add(p.getFirst() + " " + p.getSecond().getDisplayName() + "/" + p.getSecond().getType());
                // Entities go into out in the same order as the strings, so index i of out belongs
                // to entry i of the result.
                out.add(p.getSecond());
            }
        }
        return r;
    }

    @Test
    public void syncsASharedMailboxHierarchyIntoTheCallersMailboxes() {
        // The root, Contacts and the Settings folder are granted too but never inserted: the root
        // is not mirrored, and the other two are not among the asked classes.
        grant(boss.folderId("msgfolderroot"), "PublishingEditor");
        String inbox = grant(boss.folderId("inbox"), "Editor");
        String projects = grant(boss.addFolder(inbox, "Projects", "IPF.Note.Custom"), "Reviewer");
        String calendar = grant(boss.folderId("calendar"), "Reviewer");
        String birthdays = grant(boss.addFolder(calendar, "Birthdays", "IPF.Appointment.Birthday"), "Reviewer");
        grant(boss.folderId("contacts"), "Reviewer");
        grant(boss.addFolder(boss.folderId("msgfolderroot"), "Settings", "IPF.Configuration"), "Reviewer");
        // The delegate's alias list must hold the primary address first, then these aliases in the
        // order they were added.
        caller.server.user(BOSS).aliases.addAll(List.of("chief@example.com", "b@example.com"));
        AccountEntity stored = shared(2, true, null);
        // Folders inserted later carry account key 2, which ties them to the returned entity
        // rather than to the input with id -1.
        when(accounts.addDelegate(any())).thenReturn(stored);

        assertEquals(0, op.syncFolderHierarchy(EnumSet.of(EWSClassType.IPFEmail, EWSClassType.IPFAppointment),
                caller.account, shared(-1, false, "0"), caller.hostAuth, callback));

        ArgumentCaptor<EWSAccount> delegate = ArgumentCaptor.forClass(EWSAccount.class);
        verify(accounts).addDelegate(delegate.capture());
        assertEquals("Big Boss", delegate.getValue().getDisplayName());
        assertEquals(List.of(BOSS, "chief@example.com", "b@example.com"), delegate.getValue().getAliases());
        assertEquals(EWSCapability.toFlag(EnumSet.allOf(EWSCapability.class)), delegate.getValue().getEwsFlags());
        List<MailboxEntity> added = new ArrayList<>();
        // Both top-level folders come before their child folders in the asserted insert order, and
        // the inbox child's parent id is the inbox.
        assertEquals(List.of("Insert Inbox/0", "Insert Calendar/65", "Insert Projects/1", "Insert Birthdays/70"),
                batches(added));
        assertEquals(inbox, added.get(2).getParentServerId());
        // The inbox's Editor level gives create, delete and edit with read level 3, the same as in
        // the permissions test.
        assertEquals(new NxFolderPermission(false, true, true, true, false, false, false, 3).toString(),
                added.get(0).getPermission().toString());
        assertEquals(2L, added.get(0).getAccountKey());
        // The callback receives the stored account, the inserted entities in insert order and an
        // empty list.
        verify(callback).onFolderSyncCompleted(stored, added, List.of());
        ArgumentCaptor<String> state = ArgumentCaptor.forClass(String.class);
        verify(accounts).updateSyncKey(eq(stored), state.capture());
        verify(boxes).notifyCurrentFolderUi();

        // the next sync sends the stored state and gets only what changed since
        boss.renameFolder(projects, "Old projects");
        boss.deleteFolder(birthdays);
        Bean.values(stored).put("syncKey", state.getValue());
        when(boxes.getAccountIdAndServerId(2L, projects)).thenReturn(added.get(2));
        when(boxes.getAccountIdAndServerId(2L, birthdays)).thenReturn(added.get(3));
        assertEquals(0, op.syncFolderHierarchy(EnumSet.of(EWSClassType.IPFEmail, EWSClassType.IPFAppointment),
                caller.account, stored, caller.hostAuth, callback));
        assertTrue(caller.server.lastRequest("SyncFolderHierarchy").body.contains(state.getValue()));
        List<String> all = batches(new ArrayList<>());
        // The first four entries come from the earlier sync, which the accumulating captor still
        // holds.
        assertEquals(List.of("Update Old projects/1", "Delete Birthdays/70"), all.subList(4, all.size()));
        verify(accounts).updateEwsFlags(stored, EWSCapability.toFlag(EnumSet.allOf(EWSCapability.class)));
    }

    @Test
    public void fallsBackToTheWellKnownFoldersWhenTheHierarchyCannotBeSynced() {
        grant(boss.folderId("msgfolderroot"), "Reviewer");
        String inbox = grant(boss.folderId("inbox"), "Editor");
        grant(boss.addFolder(inbox, "Projects", "IPF.Note"), "Reviewer");
        grant(boss.folderId("sentitems"), "Author");
        AccountEntity account = shared(2, true, "0");
        MailboxEntity stale = Bean.of(MailboxEntity.class, "displayName", "Stale", "serverId", "gone", "type", 1);
        when(boxes.getMailboxReference(2L, false)).thenReturn(List.of(stale));
        when(boxes.getAccountIdAndServerId(2L, "gone")).thenReturn(stale);
        // The hierarchy request fails once, yet the sync still returns 0 by building folders from
        // the shared well-known folders and their children.
        caller.server.failNext("SyncFolderHierarchy", "ErrorItemNotFound", "The specified object was not found in the store.");

        assertEquals(0, op.syncFolderHierarchy(EnumSet.of(EWSClassType.IPFEmail), caller.account, account, caller.hostAuth, callback));
        List<MailboxEntity> added = new ArrayList<>();
        // Inbox and Sent Items are inserted before Projects. The local Stale mailbox, whose server
        // id no longer exists, is deleted.
        assertEquals(List.of("Insert Inbox/0", "Insert Sent Items/5", "Insert Projects/1", "Delete Stale/1"), batches(added));
        assertEquals(new NxFolderPermission(false, true, true, true, false, false, false, 3).toString(),
                added.get(0).getPermission().toString());
        // The fallback stores only SEND_MAIL in the account's capability flags, where a full sync
        // stores all capabilities.
        verify(accounts).updateEwsFlags(account, EWSCapability.toFlag(EnumSet.of(EWSCapability.SEND_MAIL)));
        verify(accounts).updateSyncKey(account, "1");

        // a mailbox that shares nothing but its root: 2, and the folder UI is not told
        ServerMailbox carol = caller.server.addMailbox("carol@example.com", "Carol");
        carol.setPermission(carol.folderId("msgfolderroot"), me, "Reviewer");
        AccountEntity empty = Bean.of(AccountEntity.class, "id", 3L, "emailAddress", "carol@example.com", "protocolType", 2,
                "saved", true);
        // Sharing only the root returns 2. verify defaults to exactly one call, and the first sync
        // already made it.
        assertEquals(2, op.syncFolderHierarchy(EnumSet.of(EWSClassType.IPFEmail), caller.account, empty, caller.hostAuth, callback));
        verify(boxes).notifyCurrentFolderUi();
    }

    @Test
    public void listsPublicFoldersOfTheAskedClasses() {
        ServerMailbox pub = caller.server.publicFolders();
        String top = pub.folderId("publicfoldersroot");
        // Events is readable through its Default entry. Hidden has Default set to None and is left
        // out.
        pub.setPermission(pub.addFolder(top, "Events", "IPF.Appointment"), "Default", "Reviewer");
        String projects = pub.addFolder(top, "Projects", "IPF.Note");
        pub.addFolder(projects, "Partners", "IPF.Contact");
        pub.addFolder(projects, "Minutes", "IPF.Note");
        pub.setPermission(pub.addFolder(top, "Hidden", "IPF.Task"), "Default", "None");

        Set<EWSClassType> types = EnumSet.of(EWSClassType.IPFAppointment, EWSClassType.IPFContacts, EWSClassType.IPFTasks);
        List<EWSSharedFolderInfo> found = op.getPublicFolders(types);
        // Partners is found even though its parent Projects is a note folder outside the asked
        // classes, so the search goes through folders it does not return. Minutes is left out.
        assertEquals(Map.of("Events", 70, "Partners", 80), types(found));
        // Relies on the results listing Events before Partners.
        EWSSharedFolderInfo partners = found.get(1);
        assertEquals(projects, partners.getParentFolderId());
        assertEquals("public.folder", partners.getShareUserAddress());
        // The Default Reviewer entry on Events gives only the sixth flag and read level 3.
        // Partners has no entry of its own but is still asserted as creatable.
        assertEquals(new NxFolderPermission(false, false, false, false, false, true, false, 3).toString(),
                found.get(0).getPermission().toString());
        assertTrue(partners.getPermission().isCreatable());

        caller.server.failNext("GetFolder", "ErrorAccessDenied", "Access is denied.");
        // A failed GetFolder gives an empty list, not null.
        assertEquals(List.of(), op.getPublicFolders(types));
    }

    /**
     * The value is inserted into the XML as given, with no escaping.
     */
    private static String ext(String tag, String type, Object value) {
        return "<t:ExtendedProperty><t:ExtendedFieldURI PropertyTag=\"" + tag + "\" PropertyType=\"" + type + "\"/><t:Value>"
                + value + "</t:Value></t:ExtendedProperty>";
    }

    /** An Outlook "Common Views" calendar shortcut: to a user's calendar, or (folderId given) to one folder, read-only. */
    private void shortcut(String views, String name, String user, String folderId) {
        // The entry is a fixed prefix, the user's legacyDn in ASCII and a trailing zero byte, all
        // Base64-encoded.
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        entry.writeBytes(new byte[]{0, 0, 0, 0, 0x2a, 0});
        entry.writeBytes(caller.server.user(user).legacyDn.getBytes(StandardCharsets.US_ASCII));
        entry.write(0);
        String dn = Base64.getEncoder().encodeToString(entry.toByteArray());
        // Without a folder id the link carries the entry under one tag. With a folder id it
        // carries it under another tag, together with the folder's entry id turned from hex to
        // bytes and encoded.
        String link = folderId == null ? ext("0x6849", "Integer", 2) + ext("0x6854", "Binary", dn)
                : ext("0x6849", "Integer", 0) + ext("0x684A", "Integer", 1050112) + ext("0x684E", "Binary", dn)
                + ext("0x684C", "Binary", Base64.getEncoder().encodeToString(
                HexFormat.of().parseHex(caller.server.mailbox(user).entryIdHex(folderId))));
        // The shortcut is stored as an associated Message item in the views folder, with the
        // shortcut name as its Subject.
        caller.server.mailbox().addAssociatedItem(views, "Message", "<t:Subject>" + name + "</t:Subject>"
                + ext("0x684F", "Binary", "AngGAAAAAADAAAAAAAAARg==") + link);
    }

    @Test
    public void findsCalendarsSharedThroughCommonViewsShortcuts() {
        String calendar = grant(boss.folderId("calendar"), "Reviewer");
        String team = grant(boss.addFolder(calendar, "Team", "IPF.Appointment"), "Reviewer");
        String holidays = grant(boss.addFolder(boss.folderId("msgfolderroot"), "Holidays", "IPF.Appointment"), "Reviewer");
        caller.server.addMailbox("carol@example.com", "Carol");
        String views = caller.server.mailbox().addFolder(caller.server.mailbox().folderId("root"), "Common Views", null);
        shortcut(views, "Boss", BOSS, null);
        shortcut(views, "Carol", "carol@example.com", null);
        shortcut(views, "Holidays link", BOSS, holidays);

        // The Boss shortcut brings in the main calendar and its Team subfolder. The Carol
        // shortcut, with no grant, becomes a FreeBusy entry keyed by address with read level 1.
        // The folder shortcut becomes a ReadOnly entry for that one folder.
        List<EWSSharedFolderInfo> found = op.getFolders(CALENDARS, false, null);
        assertEquals(Map.of("Calendar", 65, "Carol", 65, "Holidays", 70, "Team", 70), types(found));
        // toMap throws on a duplicate key, so this also checks that every folder is listed only
        // once.
        Map<EWSSharedFolderInfo.FolderId, EWSSharedFolderInfo> byId = found.stream()
                .collect(Collectors.toMap(EWSSharedFolderInfo::getFolderId, f -> f));
        EWSSharedFolderInfo.FolderId main = new EWSSharedFolderInfo.FolderId(calendar, AssociateType.AssociateFolder);
        EWSSharedFolderInfo.FolderId carol = new EWSSharedFolderInfo.FolderId("carol@example.com", AssociateType.FreeBusy);
        assertEquals(Set.of(main, carol, new EWSSharedFolderInfo.FolderId(holidays, AssociateType.ReadOnly),
                new EWSSharedFolderInfo.FolderId(team, AssociateType.AssociateFolder)), byId.keySet());
        // The shortcut's name is kept on the main calendar, while the shared user name comes from
        // the mailbox's display name.
        assertEquals("Boss", byId.get(main).getEwsInfo().getShortcutName());
        assertEquals("Big Boss", byId.get(main).getSharedUserName());
        assertEquals(1, byId.get(carol).getPermission().getReadAccessLevel());
    }

    @Test
    public void findsTheCalendarsOneInitiatorSharesAndMirrorsThem() {
        String calendar = grant(boss.folderId("calendar"), "Editor");
        String team = grant(boss.addFolder(calendar, "Team", "IPF.Appointment"), "Reviewer");
        caller.server.addMailbox("carol@example.com", "Carol");

        // Given an initiator, only that mailbox's calendars are returned. The Editor level makes
        // the main calendar editable.
        List<EWSSharedFolderInfo> found = op.getFolders(CALENDARS, false, BOSS);
        assertEquals(Map.of("Calendar", 65, "Team", 70), types(found));
        assertTrue(found.get(0).getPermission().isEditable());
        // A mailbox with no grant yields a single FreeBusy entry keyed by its address.
        List<EWSSharedFolderInfo> freeBusy = op.getFolders(CALENDARS, false, "carol@example.com");
        assertEquals(List.of(new EWSSharedFolderInfo.FolderId("carol@example.com", AssociateType.FreeBusy)),
                List.of(freeBusy.get(0).getFolderId()));

        PIMOperations calendars = mock(PIMOperations.class);
        // The factory's PIM manager must hand back a mock so the calendar calls can be verified.
        when(caller.factory.getPIMManager().createNineCalendarOperation(caller.account)).thenReturn(calendars);
        // a mail folder first: it is not synced, the calendars after it still are
        List<EWSSharedFolderInfo> withMail = new ArrayList<>(List.of(new EWSSharedFolderInfo(EWSClassType.IPFEmail, "Mail",
                calendar, boss.folderId("inbox"), BOSS, "Big Boss", null, 1, null, AssociateType.AssociateFolder, false)));
        withMail.addAll(found);
        new EWSSCFolderHierarchyUtil(caller.context, caller.account, caller.factory).add(withMail, true);
        List<MailboxEntity> added = new ArrayList<>();
        // The mail entry and the main calendar are both inserted under the owner's display name,
        // and Team keeps its own name.
        assertEquals(List.of("Insert Big Boss/1", "Insert Big Boss/70", "Insert Team/70"), batches(added));
        // Team is inserted with shareFlags 1 and the main calendar as its parent.
        assertEquals(1, Bean.values(added.get(2)).get("shareFlags"));
        assertEquals(calendar, added.get(2).getParentServerId());
        // Only Team is checked here, with its parent id, name, owner name, initiator address and
        // the final true flag.
        verify(calendars).addEWSSharedFolder(anyInt(), anyInt(), eq(team), eq(calendar), eq("Team"), eq("Big Boss"), any(),
                eq(false), eq(BOSS), eq(true));
        verify(calendars).execute();
    }

    @Test
    public void opensASharedCalendarFromInvitationMetadata() {
        String calendar = grant(boss.folderId("calendar"), "Reviewer");
        String team = grant(boss.addFolder(calendar, "Team", "IPF.Appointment"), "Reviewer");

        // The main calendar's entry id returns the calendar with its children, and the passed
        // shortcut name goes on the main calendar.
        List<EWSSharedFolderInfo> main = op.getFolders(CALENDARS, BOSS, "Boss", boss.entryIdHex(calendar));
        assertEquals(Map.of("Calendar", 65, "Team", 70), types(main));
        assertEquals("Boss", main.get(0).getEwsInfo().getShortcutName());
        // A subfolder's entry id returns that folder alone, and its shortcut name is the folder's
        // own name instead of the one passed in.
        List<EWSSharedFolderInfo> secondary = op.getFolders(CALENDARS, BOSS, "Boss", boss.entryIdHex(team));
        assertEquals(Map.of("Team", 70), types(secondary));
        assertEquals("Team", secondary.get(0).getEwsInfo().getShortcutName());
        // An entry id that matches no folder gives an empty list.
        assertEquals(List.of(), op.getFolders(CALENDARS, BOSS, "Boss", "00AA"));
    }
}
