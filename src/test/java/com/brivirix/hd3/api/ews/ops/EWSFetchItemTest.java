package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.exchange.ServerMailbox;

/** J34: one server item fetched into a local mailbox. */
@RunWith(RobolectricTestRunner.class)
public class EWSFetchItemTest {
    private final Caller caller = new Caller();

    public EWSFetchItemTest() throws Exception {
        Bean.values(caller.account).put("protocolVersion", "16.1");
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    @Test
    public void savesTheItemInTheGivenMailboxWithTheInboxAsSource() {
        ServerMailbox box = caller.server.mailbox();
        String id = box.addMessage(box.folderId("sentitems"), "bob@example.com", "Quarterly", "numbers");
        MailboxEntity target = caller.mailbox(9, "local-9", 12);
        when(caller.factory.getMailboxRepository().findMailboxOfType(Caller.ACCOUNT_ID, 0)).thenReturn(2L);
        EWSFetchItem op = new EWSFetchItem(caller.context, caller.account, caller.alarm, caller.factory);

        MessageEntity m = op.execute(target, id);

        assertSame(m, caller.savedMessages.get(0));
        assertEquals("Quarterly", m.getSubject());
        assertTrue(String.valueOf(Bean.values(m).get("from")).contains("bob@example.com"));
        assertEquals(id, m.getServerId());
        assertEquals(9L, m.getMailboxKey());
        assertEquals(2L, m.getSourceMailboxKey());

        // an id the server does not know: null, nothing saved
        box.delete(id);
        assertNull(op.execute(target, id));
        assertEquals(1, caller.savedMessages.size());
    }
}
