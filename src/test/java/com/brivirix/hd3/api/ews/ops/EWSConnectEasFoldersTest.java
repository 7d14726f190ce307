/*
 * Tests EWSConnectEasFolders, which matches the account's local EAS folders to server EWS folders
 * by their whole path of display names. Matches are written as pairs of local id and EWS folder id
 * through MailboxRepository.updateConnectedEwsFolderId, and a state string is saved with
 * updateConnectedEwsInfo. Once the account's connectedEwsInfo holds the current sync key with that
 * state, runTask sends no SyncFolderHierarchy request; a new sync key links again. The single test
 * runs these steps in order because each one depends on state left by the one before.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ConnectedEwsInfo;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Pair;
import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSConnectEasFoldersTest {
    private final Caller caller = new Caller();

    public EWSConnectEasFoldersTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * parentServerId ties a folder to its parent's serverId; "0" marks a top-level folder in these
     * rows.
     */
    private static MailboxEntity eas(long id, String serverId, String parent, String name) {
        return Bean.of(MailboxEntity.class, "id", id, "serverId", serverId, "parentServerId", parent, "displayName", name);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void linksEasFoldersToEwsFoldersOfTheSamePath() {
        ServerMailbox box = caller.server.mailbox();
        String inbox = box.folderId("inbox");
        String sent = box.folderId("sentitems");
        String inboxSub = box.addFolder(inbox, "Sub", "IPF.Note");
        // Both server folders are named "Sub", so only their parent paths tell them apart when
        // linking.
        String sentSub = box.addFolder(sent, "Sub", null);
        // Protocol type 0 is the case runTask handles; the sync key "7" is what the saved state is
        // tied to.
        Bean.values(caller.account).put("protocolType", 0);
        Bean.values(caller.account).put("syncKey", "7");
        MailboxRepository boxes = caller.factory.getMailboxRepository();
        // The Calendar row has no counterpart among the expected links, so it must not be linked.
        when(boxes.getMailboxReference(Caller.ACCOUNT_ID, true)).thenReturn(List.of(eas(1, "1", "0", "Inbox"),
                eas(2, "2", "1", "Sub"), eas(3, "3", "0", "Sent Items"), eas(4, "4", "3", "Sub"), eas(5, "5", "0", "Calendar")));
        EWSConnectEasFolders op = new EWSConnectEasFolders(caller.context, caller.account, caller.alarm, caller.factory);

        assertEquals(0, op.runTask());
        ArgumentCaptor<List<Pair<Long, String>>> links = ArgumentCaptor.forClass(List.class);
        verify(boxes).updateConnectedEwsFolderId(links.capture());
        // The comparison uses sets because the order of the links is not part of the contract.
        assertEquals(Set.of(new Pair<>(1L, inbox), new Pair<>(2L, inboxSub), new Pair<>(3L, sent), new Pair<>(4L, sentSub)),
                new HashSet<>(links.getValue()));
        ArgumentCaptor<String> state = ArgumentCaptor.forClass(String.class);
        verify(caller.factory.getAccountRepository()).updateConnectedEwsInfo(eq(caller.account), state.capture());

        // already linked at this EAS sync key: no request; not an EAS account: 2
        Bean.values(caller.account).put("connectedEwsInfo", new ConnectedEwsInfo("7", state.getValue()));
        // Clearing the request log first means a null lastRequest proves that this run sent no
        // hierarchy request.
        caller.server.clearRequests();
        assertEquals(0, op.runTask());
        assertNull(caller.server.lastRequest("SyncFolderHierarchy"));
        // a later EAS sync key: a new folder is linked by its whole path, though only it changed on the server
        String inboxSub2 = box.addFolder(inbox, "Sub2", "IPF.Note");
        Bean.values(caller.account).put("syncKey", "8");
        // Only Inbox and its new child are listed, so the Sub2 link shows the whole path is
        // resolved again.
        when(boxes.getMailboxReference(Caller.ACCOUNT_ID, true)).thenReturn(List.of(eas(1, "1", "0", "Inbox"), eas(6, "6", "1", "Sub2")));
        assertEquals(0, op.runTask());
        verify(boxes, times(2)).updateConnectedEwsFolderId(links.capture());
        // links.getValue() returns the latest capture, the list from this second run.
        assertTrue(links.getValue().contains(new Pair<>(6L, inboxSub2)));
        // Any protocol type other than 0 makes runTask stop early and return 2.
        Bean.values(caller.account).put("protocolType", 2);
        assertEquals(2, op.runTask());
    }
}
