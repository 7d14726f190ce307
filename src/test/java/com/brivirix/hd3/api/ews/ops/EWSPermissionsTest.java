/*
 * Checks that EWSPermissions reads the caller's permission on folders of a second mailbox and
 * turns each into an NxFolderPermission. The test grants levels on that mailbox through the server
 * stub and builds one PermissionFolderInfo per asked id. It then calls get once and compares every
 * result by its string form. It also counts the GetFolder requests, then clears the request log
 * and checks that empty or null input returns null and sends nothing. Each test builds its own
 * Caller, which tearDown closes.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo.FolderId;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo.FolderId.AssociateType;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.exchange.ServerMailbox;

/** J31: the permissions of the caller's account on another mailbox's folders. */
@RunWith(RobolectricTestRunner.class)
public class EWSPermissionsTest {
    private final Caller caller = new Caller();
    private final ServerMailbox boss = caller.server.addMailbox("boss@example.com", "Big Boss");
    private final EWSPermissions op = new EWSPermissions(caller.context, caller.account, EWSClassType.IPFAppointment,
            caller.alarm, caller.factory);

    public EWSPermissionsTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Only the seventh constructor flag is fixed to false. Comparing toString output means the
     * check never depends on how NxFolderPermission defines equals.
     */
    private static String p(boolean owner, boolean create, boolean delete, boolean edit, boolean sub, boolean pub, int read) {
        return new NxFolderPermission(owner, create, delete, edit, sub, pub, false, read).toString();
    }

    @Test
    public void readsTheAccountsPermissionOnEachFolder() {
        String me = caller.server.mailbox().email();
        String calendar = boss.folderId("calendar");
        String tasks = boss.folderId("tasks");
        String contacts = boss.folderId("contacts");
        // The calendar has both a personal and a Default entry, and the expected result shows the
        // personal Editor level winning: create, delete and edit set, read level 3.
        boss.setPermission(calendar, me, "Editor");
        boss.setPermission(calendar, "Default", "Reviewer");
        boss.setPermission(tasks, me, "Owner");
        // Contacts has only a Default entry, and its PermissionFolderInfo is the only one built
        // with true. It is expected to come back with just the sixth flag set.
        boss.setPermission(contacts, "Default", "Reviewer");
        // Map.of has no fixed iteration order, so the folder list order changes between runs. The
        // result is keyed by FolderId, so the assertion does not depend on that order.
        Map<String, AssociateType> asked = Map.of(calendar, AssociateType.AssociateFolder, tasks, AssociateType.AssociateFolder,
                contacts, AssociateType.AssociateFolder, boss.folderId("notes"), AssociateType.AssociateFolder,
                "carol@example.com", AssociateType.FreeBusy, "read-only-id", AssociateType.ReadOnly);
        List<PermissionFolderInfo> folders = asked.entrySet().stream()
                .map(e -> new PermissionFolderInfo(new FolderId(e.getKey(), e.getValue()), e.getKey().equals(contacts))).toList();

        HashMap<FolderId, NxFolderPermission> got = op.get(folders);
        Map<String, String> byId = new HashMap<>();
        got.forEach((id, permission) -> byId.put(id.getFolderId(), permission.toString()));
        // Expected results: notes has no entry, so every flag is off with read level 0. The
        // FreeBusy entry gets read level 1 and the ReadOnly entry gets 3, and neither names a
        // folder of the mailbox.
        assertEquals(Map.of(calendar, p(false, true, true, true, false, false, 3),
                tasks, p(true, true, true, true, true, false, 3),
                contacts, p(false, false, false, false, false, true, 3),
                boss.folderId("notes"), p(false, false, false, false, false, false, 0),
                "carol@example.com", p(false, false, false, false, false, false, 1),
                "read-only-id", p(false, false, false, false, false, false, 3)), byId);
        // The count equals the four AssociateFolder entries in the request.
        assertEquals(4, caller.server.requests().stream().filter(r -> r.operation.equals("GetFolder")).count());

        caller.server.clearRequests();
        // Both empty and null input must give null, and the next assertion proves no request
        // reached the server.
        assertNull(op.get(List.of()));
        assertNull(op.get(null));
        assertEquals(List.of(), caller.server.requests());
    }
}
