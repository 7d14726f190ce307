/*
 * Tests EmptyFolder through EWSMessageItemHandler.emptyFolderContents. Success clears the server
 * folder and then updates the local tree. Bad ids, a folder that is not the trash, a server error,
 * no network or no host auth each give a separate status and leave server and local data alone.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSMessageItemHandlerTest {
    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    private final MailboxRepository boxes = caller.factory.getMailboxRepository();
    private final EWSMessageItemHandler handler =
            new EWSMessageItemHandler(caller.context, caller.account, caller.alarm, caller.factory);
    private final String trash = box.folderId("deleteditems");

    public EWSMessageItemHandlerTest() throws Exception {
        // Local trash has id 6 and type 6, and the inbox has id 1 and type 0. The tests pass these
        // ids to emptyFolderContents.
        caller.mailbox(6, trash, 6);
        caller.mailbox(1, box.folderId("inbox"), 0);
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    @Test
    public void emptiesTheTrash() {
        box.addMessage(trash, "ann@example.com", "Old", "x");
        box.addFolder(trash, "Old folder", "IPF.Note");
        // With the flag true, both the messages and the subfolders in the trash are removed.
        assertEquals(1, handler.emptyFolderContents(6, true));
        assertTrue(box.itemIds(trash).isEmpty());
        assertTrue(box.folderIds(trash).isEmpty());
        // The flag is passed on as the second argument, and local subfolders are deleted only
        // after the server call succeeds.
        verify(boxes).deleteRecursiveSubfolder(caller.account, true, 6, false);
        // Parent keys are repaired after the subfolder delete.
        verify(boxes).fixUpParentKeyWithAccount(caller.account);
    }

    @Test
    public void refusesBadInputAndReportsFailures() {
        String mail = box.addMessage(trash, "ann@example.com", "Old", "x");
        // An id of -1 and an id with no local mailbox both return 131073.
        assertEquals(131073, handler.emptyFolderContents(-1, false));
        assertEquals(131073, handler.emptyFolderContents(42, false));
        // The inbox exists but is not the trash, and returns 131093.
        assertEquals(131093, handler.emptyFolderContents(1, false));
        caller.server.failNext("EmptyFolder", "ErrorAccessDenied", "Access is denied.");
        // A server error response maps to 2.
        assertEquals(2, handler.emptyFolderContents(6, false));
        // With no network, 131074 comes back before any request is sent.
        when(caller.factory.getNetworkManager().getNetworkConnected()).thenReturn(false);
        assertEquals(131074, handler.emptyFolderContents(6, false));
        when(caller.factory.getNetworkManager().getNetworkConnected()).thenReturn(true);
        when(caller.factory.getHostAuthRepository().getHostAuthWithId(1L)).thenReturn(null);
        assertEquals(131085, handler.emptyFolderContents(6, false));
        // The message is still on the server after every failing call.
        assertEquals(mail, box.itemIds(trash).get(0));
        verify(boxes, never()).deleteRecursiveSubfolder(any(), anyBoolean(), anyLong(), anyBoolean());
    }
}
