/*
 * Tests moving mails between server folders, with the local pending moves mocked in the message
 * repository. Each test starts with one mail in the inbox and an Archive subfolder under it. After
 * a move the test looks up the mail's new server id by subject in the destination and checks that
 * finishMove received it. The tests cover the bulk upsync, the job that reports each move
 * separately, and moving a single message to a trash folder.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.job.EWSJobMoveSync;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.repository.MessageRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSMoveMessageTest {
    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    private final MessageRepository messages = caller.factory.getMessageRepository();
    private final EWSMoveMessage op = new EWSMoveMessage(caller.context, caller.account, caller.alarm, caller.factory);
    private final String inbox = box.folderId("inbox");
    /**
     * The Archive folder, nested under the inbox, is the move target.
     */
    private final String archive = box.addFolder(inbox, "Archive", "IPF.Note");
    private final String mail = box.addMessage(inbox, "ann@example.com", "Hello", "Hi");

    public EWSMoveMessageTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    @Test
    public void upsyncMovesThePendingMails() {
        // Local mailbox 20 is bound to the Archive folder, and pending moves are keyed by this id.
        MailboxEntity dst = caller.mailbox(20, archive, 12);
        MoveMessageInfo info = new MoveMessageInfo(7, mail, inbox);
        when(messages.getPendingMoves(Caller.ACCOUNT_ID)).thenReturn(Map.of(20L, List.of(info)));
        op.upsync();
        String moved = box.find(archive, "Hello");
        // finishMove receives the server id the mail has after the move.
        verify(messages).finishMove(info, dst, moved);
    }

    @Test
    public void jobReportsEachMoveAndKeepsFailedOnesPending() throws Exception {
        MailboxEntity dst = caller.mailbox(20, archive, 12);
        MoveMessageInfo ok = new MoveMessageInfo(7, mail, inbox);
        // A server id with no item behind it, so this move fails.
        MoveMessageInfo gone = new MoveMessageInfo(8, "AAMkAGdvbmU=", inbox);
        EWSJobMoveSync job = new EWSJobMoveSync(caller.context, op, caller.account, List.of(ok, gone), dst, true, caller.factory);
        // One success and one failure make the job return 5; the result map marks the moved mail
        // true and the missing one false.
        assertEquals(5, job.run(caller.account, op.getAuth(false)));
        assertEquals(Map.of(mail, true, gone.getServerId(), false), job.getResult());
        verify(messages).finishMove(ok, dst, box.find(archive, "Hello"));
        // The failed move stays pending because finishMove is never called for it.
        verify(messages, never()).finishMove(eq(gone), any(), any());

        EWSJobMoveSync none = new EWSJobMoveSync(caller.context, op, caller.account, List.of(), dst, true, caller.factory);
        // An empty move list makes run throw instead of returning a code.
        assertThrows(JobCommonException.class, () -> none.run(caller.account, op.getAuth(false)));
    }

    @Test
    public void upsyncWithTrashMovesOneMailAndRollsBackAFailure() {
        caller.mailbox(1, inbox, 0);
        when(messages.getMessage(7L)).thenReturn(Bean.of(MessageEntity.class, "id", 7L, "serverId", mail));
        // A trash row carrying the owner-shared-trash flag; the mail still ends up in the server's
        // deleted-items folder.
        MailboxEntity sharedTrash = caller.mailbox(6, "owner-trash", 6, "hasOwnerSharedTrashFlag", true);
        // Moves message 7 out of local mailbox 1; true reports success.
        assertTrue(op.upsyncWithTrash(1, 7, sharedTrash));
        String moved = box.find(box.folderId("deleteditems"), "Hello");
        verify(messages).finishMove(any(), eq(sharedTrash), eq(moved));

        // the mail is no longer where the message says: no retry, the move is rolled back
        assertFalse(op.upsyncWithTrash(1, 7, sharedTrash));
        // The rollback calls finishMove with a null server id.
        verify(messages).finishMove(any(), eq(sharedTrash), isNull());
        // Message 99 is not stubbed in the repository, so the move fails.
        assertFalse(op.upsyncWithTrash(1, 99, sharedTrash));
    }
}
