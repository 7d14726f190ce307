/*
 * Tests EWSFetchItem.execute, which fetches one server item by id, builds a MessageEntity in the
 * given local mailbox and saves it. The source mailbox key comes from findMailboxOfType for the
 * account with type 0, stubbed here to 2. The constructor sets protocol version "16.1" on the
 * account before any test runs. row() flattens attachment fields so a whole row is checked with
 * one assertEquals; after the item is deleted, execute returns null and saves nothing further.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.EWSAttachmentUtils;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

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

    /** An attachment row's file name, size, location, content id and inline flag. */
    private static List<Object> row(Object attachment) {
        Map<String, Object> v = Bean.values(attachment);
        return Arrays.asList(v.get("fileName"), v.get("size"), v.get("location"), v.get("contentId"), v.get("inline"));
    }

    @Test
    public void savesTheItemInTheGivenMailboxWithTheInboxAsSource() {
        ServerMailbox box = caller.server.mailbox();
        String id = box.addMessage(box.folderId("sentitems"), "bob@example.com", "Quarterly", "numbers");
        // The body is XML-escaped HTML, so the saved body is the decoded markup and bodyType is 2.
        box.update(id, "<t:Body BodyType=\"HTML\">&lt;p&gt;numbers&lt;/p&gt;</t:Body>");
        // "%PDF-" is five bytes, which is the 5L size expected for this row.
        String pdf = box.addAttachment(id, "q4.pdf", "application/pdf", "%PDF-".getBytes());
        String logo = box.addInlineAttachment(id, "logo.png", "image/png", new byte[]{1, 2, 3}, "logo@example");
        // Target id 9 is what the saved message's mailbox key must become.
        MailboxEntity target = caller.mailbox(9, "local-9", 12);
        when(caller.factory.getMailboxRepository().findMailboxOfType(Caller.ACCOUNT_ID, 0)).thenReturn(2L);
        EWSFetchItem op = new EWSFetchItem(caller.context, caller.account, caller.alarm, caller.factory);

        MessageEntity m = op.execute(target, id);

        // assertSame shows that execute returns the very object it saved, not a copy.
        assertSame(m, caller.savedMessages.get(0));
        assertEquals("Quarterly", m.getSubject());
        assertTrue(String.valueOf(Bean.values(m).get("from")).contains("bob@example.com"));
        assertEquals(id, m.getServerId());
        assertEquals(9L, m.getMailboxKey());
        assertEquals(2L, m.getSourceMailboxKey());
        assertEquals("<p>numbers</p>", Bean.values(m).get("body"));
        assertEquals(2, Bean.values(m).get("bodyType"));
        List<?> attachments = (List<?>) Bean.values(m).get("attachments");
        assertEquals(2, attachments.size());
        // The location is built by FileReference.build from the item id and attachment id; a
        // regular attachment has no content id and is not inline.
        assertEquals(Arrays.asList("q4.pdf", 5L, new EWSAttachmentUtils.FileReference().build(id, pdf), null, false),
                row(attachments.get(0)));
        // The inline attachment keeps its content id and has its inline flag set.
        assertEquals(Arrays.asList("logo.png", 3L, new EWSAttachmentUtils.FileReference().build(id, logo), "logo@example", true),
                row(attachments.get(1)));

        // an id the server does not know: null, nothing saved
        box.delete(id);
        assertNull(op.execute(target, id));
        // The count stays at one, so the failed fetch saved no message.
        assertEquals(1, caller.savedMessages.size());
    }
}
