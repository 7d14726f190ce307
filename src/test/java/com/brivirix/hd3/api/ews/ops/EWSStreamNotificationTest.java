/*
 * Checks that EWSStreamNotification subscribes to folder changes over a streaming connection and
 * reports them through IEWSStreamingNotificationCb. For one mailbox, a change in that folder must
 * reach onFolderChanged exactly once, after which the subscription ends. For the negative VIRTUAL
 * id it subscribes to the mailboxes the repository returns for push and queues a SYNC_FROM_PING
 * command for each one that changed. A dropped stream must report onFolderExpired, but an explicit
 * stop must not. Callbacks arrive on other threads, so the checks wait with Mockito timeouts.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ews.IEWSGlobalPushWakeLock;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSStreamNotificationTest {
    /**
     * With this mailbox id, startNotification takes its folders from getMailboxesForPush instead
     * of from the params' single folder.
     */
    private static final long VIRTUAL = -2;
    private final Caller caller = new Caller();
    private final ServerMailbox me = caller.server.mailbox();
    private final IEWSStreamingNotificationCb cb = mock(IEWSStreamingNotificationCb.class);
    private final IEWSGlobalPushWakeLock wakeLock = mock(IEWSGlobalPushWakeLock.class);
    private final MailboxRepository boxes = caller.factory.getMailboxRepository();

    public EWSStreamNotificationTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Each call stubs getParams again, so the params from the latest call are the ones every
     * operation built afterwards sees.
     */
    private EWSStreamNotification push(long mailboxId, String folderId) throws Exception {
        when(cb.getParams()).thenReturn(Bean.of(IEWSStreamingNotificationCb.Params.class, "accountId", Caller.ACCOUNT_ID,
                "mailboxId", mailboxId, "folderId", folderId, "wakeLock", wakeLock));
        MailboxEntity box = Bean.of(MailboxEntity.class, "id", mailboxId, "serverId", folderId, "accountKey", Caller.ACCOUNT_ID);
        return new EWSStreamNotification(caller.context, caller.account, box, caller.alarm, caller.factory, cb);
    }

    @Test
    public void aChangeAfterSubscribingReachesTheCallbackOnce() throws Exception {
        String inbox = me.folderId("inbox");
        assertEquals(0, push(5, inbox).startNotification());
        assertTrue(caller.server.lastRequest("Subscribe").body.contains(inbox));
        // The drafts message comes before the inbox one, so the single change callback checked
        // below belongs to the inbox message.
        me.addMessage(me.folderId("drafts"), null, "Elsewhere", "x");
        me.addMessage(inbox, "boss@example.com", "New", "x");

        verify(cb, timeout(10000)).onFolderChanged(Caller.ACCOUNT_ID, 5);
        // The wake lock is released twice for mailbox 5 before the check passes.
        verify(wakeLock, timeout(10000).times(2)).release(5);
        // The subscription is closed after the first change, so the later message causes no second
        // callback; the verify below expects exactly one call.
        assertNotNull(caller.server.lastRequest("Unsubscribe"));
        me.addMessage(inbox, "boss@example.com", "Later", "x");
        // The pause gives any stray callback time to arrive before the never and count checks.
        Thread.sleep(500);
        verify(cb).onFolderChanged(anyLong(), anyLong());
        verify(cb, never()).onFolderExpired(anyLong(), anyLong());
    }

    @Test
    public void aVirtualMailboxQueuesOneSyncPerChangedFolder() throws Exception {
        String note = me.addMessage(me.folderId("inbox"), "boss@example.com", "Note", "x");
        // Mockito needs every argument to be a matcher once one is, hence eq beside any. With no
        // push mailboxes, startNotification still returns 0 but subscribes to nothing.
        when(boxes.getMailboxesForPush(eq(Caller.ACCOUNT_ID), org.mockito.ArgumentMatchers.any())).thenReturn(List.of());
        assertEquals(0, push(VIRTUAL, null).startNotification());
        assertNull(caller.server.lastRequest("Subscribe"));

        when(caller.factory.getSyncServiceManager().getSyncableMailboxKinds(caller.account)).thenReturn(Set.of("mail", "calendar"));
        List<MailboxEntity> pushable = List.of(caller.mailbox(11, me.folderId("inbox"), 2), caller.mailbox(12, me.folderId("calendar"), 65));
        // The syncable kinds for the account are the key for which mailboxes are returned for
        // push.
        when(boxes.getMailboxesForPush(Caller.ACCOUNT_ID, Set.of("mail", "calendar"))).thenReturn(pushable);
        assertEquals(0, push(VIRTUAL, null).startNotification());
        me.addItem(me.folderId("calendar"), "CalendarItem", "<t:Subject>Lunch</t:Subject>"
                + "<t:Start>2030-01-07T12:00:00Z</t:Start><t:End>2030-01-07T13:00:00Z</t:End>");

        EasCommandRepository commands = caller.factory.getEasCommandRepository();
        verify(cb, timeout(10000)).onFolderChanged(Caller.ACCOUNT_ID, VIRTUAL);
        // Only the changed calendar, mailbox 12 with type 65, is queued, and the unchanged inbox
        // 11 is not.
        verify(commands).enqueue(12, Caller.ACCOUNT_ID, 65, "SYNC_FROM_PING");
        verify(commands, never()).enqueue(eq(11L), anyLong(), anyInt(), anyString());

        // a message moved out of the inbox: the inbox it left is synced
        assertEquals(0, push(VIRTUAL, null).startNotification());
        me.move(note, me.folderId("drafts"));
        // The move queues a sync for inbox 11, the folder the message left.
        verify(commands, timeout(10000)).enqueue(11, Caller.ACCOUNT_ID, 2, "SYNC_FROM_PING");
    }

    @Test
    public void aDroppedConnectionReportsTheFolderExpiredButAStopDoesNot() throws Exception {
        EWSStreamNotification stopped = push(5, me.folderId("inbox"));
        stopped.startNotification();
        // Stopping sends Unsubscribe and must not count as expiry.
        stopped.stopNotification();
        assertNotNull(caller.server.lastRequest("Unsubscribe"));
        verify(cb, never()).onFolderExpired(anyLong(), anyLong());

        // A streaming timeout of 300 on the server drops the connection, and the second operation
        // reports its mailbox 6 as expired without any change callback.
        caller.server.setStreamingTimeout(300);
        push(6, me.folderId("inbox")).startNotification();
        verify(cb, timeout(10000)).onFolderExpired(Caller.ACCOUNT_ID, 6);
        // The mailbox stopped earlier is still never reported expired after the drop.
        verify(cb, never()).onFolderExpired(Caller.ACCOUNT_ID, 5);
        verify(cb, never()).onFolderChanged(anyLong(), anyLong());
    }
}
