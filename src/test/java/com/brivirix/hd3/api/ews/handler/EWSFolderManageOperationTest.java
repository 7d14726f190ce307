/*
 * Tests folder create, rename, move and delete against the server mailbox, checking both the
 * server's folder tree afterwards and the MailboxRepository calls that record each change locally.
 * Each test builds server folders with box.addFolder and matching local entities with
 * caller.mailbox, calls the operation, then compares both sides. Results follow one scheme: 1 for
 * success or nothing to do, -2 for bad input, -1 when the host auth is missing, and 2 to 5 for the
 * server errors mapped in the last test.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSFolderManageOperationTest {
    /**
     * JUnit builds a new instance for each test method, so every test gets its own Caller, server
     * and mocks, and recorded requests never leak from one test into another.
     */
    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    private final MailboxRepository boxes = caller.factory.getMailboxRepository();
    /**
     * The operation reaches repositories through caller.factory, so boxes is the same mock it
     * calls and can be verified directly.
     */
    private final EWSFolderManageOperation op =
            new EWSFolderManageOperation(caller.context, caller.account, caller.alarm, caller.factory);
    private final String inbox = box.folderId("inbox");
    private final String trash = box.folderId("deleteditems");

    public EWSFolderManageOperationTest() throws Exception {
        // thenAnswer runs Bean.of on every call, so each create gets a fresh entity and the second
        // capture in createsFolders shows the second folder's fields.
        when(boxes.createEmptyMailbox()).thenAnswer(i -> Bean.of(MailboxEntity.class));
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Local entities built here have type 12 and parentKey 2; moveRootFolder treats a parentKey of
     * -1 as already top level, so 2 makes it move for real.
     */
    private MailboxEntity folder(long id, String parent, String name) {
        return caller.mailbox(id, box.addFolder(parent, name, "IPF.Note"), 12, "displayName", name, "parentKey", 2L);
    }

    @Test
    public void createsFolders() {
        assertEquals(1, op.createFolder(inbox, "Projects"));
        ArgumentCaptor<MailboxEntity> made = ArgumentCaptor.forClass(MailboxEntity.class);
        verify(boxes).createFolder(made.capture());
        assertEquals(box.findFolder(inbox, "Projects"), made.getValue().getServerId());
        assertEquals(inbox, made.getValue().getParentServerId());
        assertEquals("Projects", made.getValue().getDisplayName());

        // "0" is the root; a delegate account names the owner's mailbox
        ServerMailbox boss = caller.server.addMailbox("boss@example.com", "Boss");
        String bossRoot = boss.folderId("msgfolderroot");
        // The Owner permission on the owner's root lets the delegate create folders there.
        boss.setPermission(bossRoot, box.email(), "Owner");
        // With ownerAccountKey and emailAddress set, later requests go to the owner's mailbox and
        // no longer to the account's own.
        Bean.values(caller.account).put("ownerAccountKey", 2L);
        Bean.values(caller.account).put("emailAddress", boss.email());
        assertEquals(1, op.createFolder("0", "Top"));
        // times(2) counts both creates, and getValue returns the capture from the second.
        verify(boxes, times(2)).createFolder(made.capture());
        assertEquals(boss.findFolder(bossRoot, "Top"), made.getValue().getServerId());
        // A folder created under "0" is stored with a null parent server id, not "0".
        assertNull(made.getValue().getParentServerId());
    }

    @Test
    public void renamesFolders() {
        MailboxEntity work = folder(10, inbox, "Work");
        assertEquals(1, op.renameFolder(work, "Jobs"));
        assertEquals("Jobs", box.folderName(work.getServerId()));
        verify(boxes).updateDisplayName(work, "Jobs");
        // A null folder returns -2.
        assertEquals(-2, op.renameFolder(null, "Jobs"));
    }

    @Test
    public void movesFoldersAndRefusesTheTrash() {
        MailboxEntity work = folder(10, inbox, "Work");
        MailboxEntity drafts = caller.mailbox(3, box.folderId("drafts"), 3);
        assertEquals(1, op.moveFolder(work, drafts));
        assertEquals(drafts.getServerId(), box.parentOf(work.getServerId()));
        // The id passed to updateServerId equals the one the entity already held, because the
        // server keeps folder ids across a move.
        verify(boxes).updateServerId(work, work.getServerId());
        verify(boxes).moveMailbox(caller.account, work, drafts.getServerId(), null);
        // On the server the folder lands under msgfolderroot, but locally its new parent is
        // recorded as "0".
        assertEquals(1, op.moveRootFolder(work));
        assertEquals(box.folderId("msgfolderroot"), box.parentOf(work.getServerId()));
        verify(boxes).moveMailbox(caller.account, work, "0", null);

        // no request: already under the target, the trash as target, already top level, no source
        caller.server.clearRequests();
        // Inbox is already the folder's parent, so this returns 1 without a request.
        assertEquals(1, op.moveFolder(work, caller.mailbox(2, inbox, 0)));
        assertEquals(-2, op.moveFolder(work, caller.mailbox(6, trash, 6)));
        assertEquals(-2, op.moveFolder(null, drafts));
        // A parentKey of -1 marks the folder as already top level.
        Bean.values(work).put("parentKey", -1L);
        assertEquals(1, op.moveRootFolder(work));
        assertTrue(caller.server.requests().isEmpty());
    }

    @Test
    public void deletesFoldersIntoTheTrashUnderAFreeName() {
        MailboxEntity trashBox = caller.mailbox(6, trash, 6);
        // deleteFolder finds the trash by account and type 6 through this lookup.
        when(boxes.getOrCreateMailboxByAccountIdAndType(Caller.ACCOUNT_ID, 6)).thenReturn(trashBox);
        // A folder named "Work" already in the trash forces a new name, and the first free one is
        // "Work_0".
        box.addFolder(trash, "Work", "IPF.Note");
        MailboxEntity work = folder(10, inbox, "Work");
        assertEquals(1, op.deleteFolder(work));
        assertEquals(trash, box.parentOf(work.getServerId()));
        assertEquals("Work_0", box.folderName(work.getServerId()));
        verify(boxes).deleteMailbox(caller.account, work, null);

        // every name it tries is taken: 2 after ten tries
        for (int i = 0; i < 10; i++) {
            // Ten names are built: "Old" when i is 0, then "Old_0" through "Old_8" when i runs
            // from 1 to 9.
            box.addFolder(trash, i == 0 ? "Old" : "Old_" + (i - 1), "IPF.Note");
        }
        MailboxEntity old = folder(11, inbox, "Old");
        assertEquals(2, op.deleteFolder(old));
        // After the failed delete the folder stays in the inbox and no local delete is recorded.
        assertEquals(inbox, box.parentOf(old.getServerId()));
        verify(boxes, never()).deleteMailbox(caller.account, old, null);
        assertEquals(-2, op.deleteFolder(null));
    }

    @Test
    public void mapsServerErrorsToFolderStatuses() {
        box.addFolder(inbox, "Work", "IPF.Note");
        // Creating a duplicate name under the same parent maps to 2.
        assertEquals(2, op.createFolder(inbox, "Work"));
        // An unknown parent id maps to 4.
        assertEquals(4, op.createFolder("AAMkAGdvbmU=", "Work"));
        // Moving the inbox into drafts fails on the server and maps to 3.
        assertEquals(3, op.moveFolder(caller.mailbox(1, inbox, 0), caller.mailbox(3, box.folderId("drafts"), 3)));
        caller.server.failNext("CreateFolder", "ErrorParentFolderNotFound", "Failed.");
        // The injected ErrorParentFolderNotFound maps to 5, and no local or server folder appears.
        assertEquals(5, op.createFolder(inbox, "New"));
        verify(boxes, never()).createFolder(any());
        assertNull(box.findFolder(inbox, "New"));

        // An empty parent id is refused with -2 before any request is sent.
        assertEquals(-2, op.createFolder("", "New"));
        when(caller.factory.getHostAuthRepository().getHostAuthWithId(1L)).thenReturn(null);
        // Without a host auth for id 1 the create returns -1.
        assertEquals(-1, op.createFolder(inbox, "New"));
    }
}
