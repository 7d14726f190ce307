/*
 * Tests EWSJobFolderChecker, which reads a shared folder's permissions from the server and stores
 * the read level in the local mailbox's permission. Each check builds a new job with the same
 * EWSPermissions operation and runs it for the account, and the test then compares the mailbox's
 * permission before and after. Permissions are set on another user's mailbox for the account's
 * address or for "Default".
 */
package com.brivirix.hd3.api.ews.job;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.verify;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.ops.EWSPermissions;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.exchange.ServerMailbox;

/** J32: one mailbox's read level refreshed from the folder's permissions on the server. */
@RunWith(RobolectricTestRunner.class)
public class EWSJobFolderCheckerTest {
    private final Caller caller = new Caller();
    /**
     * The other user's mailbox, whose calendar and contacts folders are checked against the
     * account's address.
     */
    private final ServerMailbox boss = caller.server.addMailbox("boss@example.com", "Big Boss");
    private final String me = caller.server.mailbox().email();
    /**
     * One permissions operation, built for the appointment class, serves every check in the test.
     */
    private final EWSPermissions ops = new EWSPermissions(caller.context, caller.account, EWSClassType.IPFAppointment,
            caller.alarm, caller.factory);

    public EWSJobFolderCheckerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Returns the job's code: 0 when the level was read and stored, 2 in the failure cases below.
     */
    private int check(MailboxEntity mailbox) throws Exception {
        return new EWSJobFolderChecker(caller.context, ops, caller.factory, caller.account, mailbox)
                .run(caller.account, ops.getProperties());
    }

    private static NxFolderPermission stored(int read) {
        // All flags stay fixed and only the last argument varies, so comparing toString results
        // isolates the read level.
        return new NxFolderPermission(false, true, false, true, false, false, false, read);
    }

    @Test
    public void refreshesTheReadLevelOfOneMailbox() throws Exception {
        String calendar = boss.folderId("calendar");
        boss.setPermission(calendar, me, "Reviewer");
        // Starting from read level 0, a "Reviewer" entry is expected to lift it to 3 and save it
        // through updatePermission.
        MailboxEntity box = caller.mailbox(5, calendar, 70, "permission", stored(0));
        assertEquals(0, check(box));
        assertEquals(stored(3).toString(), box.getPermission().toString());
        verify(caller.factory.getMailboxRepository()).updatePermission(box, box.getPermission());

        // "Contributor" brings the stored level back to 0.
        boss.setPermission(calendar, me, "Contributor");
        assertEquals(0, check(box));
        assertEquals(stored(0).toString(), box.getPermission().toString());

        // no entry for the account: the Default one counts
        String contacts = boss.folderId("contacts");
        boss.setPermission(contacts, "Default", "Reviewer");
        MailboxEntity shared = caller.mailbox(6, contacts, 80, "permission", stored(0));
        assertEquals(0, check(shared));
        assertEquals(3, shared.getPermission().getReadAccessLevel());

        // no stored permission, or a folder the account cannot open: failed, nothing stored
        caller.server.clearRequests();
        // A mailbox built with no "permission" value fails with 2 before the job sends any
        // request.
        assertEquals(2, check(caller.mailbox(7, calendar, 70)));
        assertEquals(List.of(), caller.server.requests());
        boss.setPermission(calendar, me, "None");
        // With the account's entry set to "None" the check fails with 2, and the level already
        // stored stays 0.
        assertEquals(2, check(box));
        assertEquals(stored(0).toString(), box.getPermission().toString());
    }
}
