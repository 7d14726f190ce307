/*
 * Checks that EWSSampleTask fetches one message by its server id with a GetItem request. The
 * request must be for IdOnly plus the message:IsRead property. It then checks that the same read
 * of a deleted message throws EWSCommonException.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MessageEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.exchange.ExchangeServer;

@RunWith(RobolectricTestRunner.class)
public class EWSSampleTaskTest {
    private final Caller caller = new Caller();

    public EWSSampleTaskTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * The message is a bean with only serverId set, so the task has nothing else to go on, and run
     * is called straight away on the test thread.
     */
    private void read(String serverId) {
        new EWSSampleTask(caller.context, caller.account, Bean.of(MessageEntity.class, "serverId", serverId), caller.factory).run();
    }

    @Test
    public void readsTheReadFlagOfOneMessage() {
        String id = caller.server.mailbox().addMessage(caller.server.mailbox().folderId("inbox"), null, "Hi", "x");
        read(id);
        ExchangeServer.Request get = caller.server.lastRequest("GetItem");
        assertTrue(get.body.contains(id));
        assertTrue(get.body.contains("IdOnly"));
        assertTrue(get.body.contains("message:IsRead"));

        // Deleting the message on the server and clearing the log lets the next assertions see
        // only the failing read's traffic.
        caller.server.mailbox().delete(id);
        caller.server.clearRequests();
        assertThrows(EWSCommonException.class, () -> read(id));
        // Two requests reach the server before the exception is thrown.
        assertEquals(2, caller.server.requests().size());
    }
}
