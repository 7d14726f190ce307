/*
 * Tests EWSMovePIMHandler.upsync on pending moves keyed by local destination mailbox. Every item
 * it sends is reported in the returned id set. An item that reaches the target is finished with
 * its new server id, an item the target cannot take is rolled back with a null id, and an item
 * whose server copy is missing is not finished.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.PIMManager;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.PIMInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;
import java.util.Set;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSMovePIMHandlerTest {
    private final Caller caller = new Caller();

    public EWSMovePIMHandlerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    @Test
    public void upsyncMovesPendingItemsAndRollsBackWhereTheTargetDeniesCreating() {
        ServerMailbox box = caller.server.mailbox();
        String contacts = box.folderId("contacts");
        String friends = box.addFolder(contacts, "Friends", "IPF.Contact");
        String tasks = box.folderId("tasks");
        String ann = box.addItem(contacts, "Contact", "<t:DisplayName>Ann</t:DisplayName>");
        // Each PIMInfo holds a local id, a server item id and the source folder id.
        PIMInfo moved = new PIMInfo(5, ann, contacts);
        // This server id has no item on the server.
        PIMInfo pending = new PIMInfo(6, "AAMkAGdvbmU=", contacts);
        PIMInfo rolledBack = new PIMInfo(7, "AAMkAGdvbmU=", tasks);
        // Local id 30 matches the first key in the pending map, so these moves go to Friends.
        MailboxEntity friendsBox = caller.mailbox(30, friends, 66);
        // The target's permission is built with all its boolean flags false, and the move into it
        // is rolled back.
        MailboxEntity readOnly = caller.mailbox(31, box.addFolder(tasks, "Team", "IPF.Task"), 67,
                "permission", new NxFolderPermission(false, false, false, false, false, false, false, 3));
        PIMManager pim = caller.factory.getPIMManager();
        // Key 99 has no local mailbox, so item 8 under it is never sent.
        when(pim.getPendingMoves(caller.account, 10)).thenReturn(Map.of(30L, List.of(moved, pending),
                31L, List.of(rolledBack), 99L, List.of(new PIMInfo(8, ann, contacts))));

        Set<Long> sent = new EWSMovePIMHandler(caller.context, caller.account, caller.alarm, caller.factory).upsync(10);
        // Item 6 is counted as sent even though its move is never finished.
        assertEquals(Set.of(5L, 6L, 7L), sent);
        // The new id is the only item in Friends after the move.
        verify(pim).finishMove(moved, friendsBox, box.itemIds(friends).get(0));
        verify(pim, never()).finishMove(eq(pending), any(), any());
        // A null server id finishes the rollback.
        verify(pim).finishMove(rolledBack, readOnly, null);
    }
}
