/*
 * Tests EwsAttachmentFetchHandler, which finds a local message's server copy by its Message-ID,
 * links the two, and rebuilds the message's attachment rows from the server's attachments. The
 * first run looks the item up through a search folder that it creates, the second binds straight
 * to the stored link id, and the third searches for an id the server does not have. Attachments
 * are counted in Caller.attachments, which keeps growing over the test because nothing clears it.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.verify;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import stubs.exchange.ServerMailbox;

/** J40: a message's attachment list rebuilt from its server copy, found by Message-ID. */
@RunWith(RobolectricTestRunner.class)
public class EwsAttachmentFetchHandlerTest {
    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    /**
     * Mailbox id 2 of type 0, mapped to the server's inbox id so the handler can resolve it
     * through MailboxRepository.
     */
    private final MailboxEntity inbox = caller.mailbox(2, box.folderId("inbox"), 0, "displayName", "Inbox");

    public EwsAttachmentFetchHandlerTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    @Test
    public void rebuildsTheAttachmentList() {
        String id = box.addItem(box.folderId("inbox"), "Message", "<t:InternetMessageId>&lt;m1@example.com&gt;</t:InternetMessageId>");
        String logo = box.addInlineAttachment(id, "logo.png", "image/png", new byte[]{1, 2}, "logo1");
        String plan = box.addAttachment(id, "plan.txt", "text/plain", new byte[]{'x'});
        // The local message has no linkEwsId yet, which makes the handler search for it.
        MessageEntity m = Bean.of(MessageEntity.class, "id", 5L, "messageId", "<m1@example.com>");
        EwsAttachmentFetchHandler handler = new EwsAttachmentFetchHandler(caller.context, caller.account, caller.alarm, caller.factory);

        // found through the "Rework-Search" search folder, created on first use
        assertEquals(0, handler.execute(m, inbox));
        // The search folder now exists under the server's searchfolders root.
        assertNotNull(box.findFolder(box.folderId("searchfolders"), "Rework-Search"));
        // The found item id is saved as the message's link, and the old attachment files of
        // message 5 are deleted before the new rows are written.
        verify(caller.factory.getMessageRepository()).updateLinkEwsId(5L, id);
        verify(caller.factory.getFileManager()).deleteAttachments(Caller.ACCOUNT_ID, 5L);
        // The inline attachment is created first and the plain file second, following the order in
        // which they were added on the server.
        assertEquals(2, caller.attachments.size());
        Map<String, Object> inline = Bean.values(caller.attachments.get(0));
        Map<String, Object> file = Bean.values(caller.attachments.get(1));
        assertEquals(logo, inline.get("ewsAttachmentId"));
        assertEquals("logo1", inline.get("contentId"));
        assertEquals(plan, file.get("ewsAttachmentId"));
        // The plain attachment gets no content id, while the inline one keeps the server's
        // "logo1".
        assertNull(file.get("contentId"));
        assertEquals(139264, file.get("flags"));

        // the stored link id is bound directly
        caller.server.clearRequests();
        Bean.values(m).put("linkEwsId", id);
        assertEquals(0, handler.execute(m, inbox));
        assertNull(caller.server.lastRequest("FindFolder"));
        // Binding by the stored link recreates both attachments, and since the list is never
        // cleared the total rises from 2 to 4.
        assertEquals(4, caller.attachments.size());

        // a Message-ID the server does not have: the search folder is updated, then every search fails
        assertEquals(65632, handler.execute(Bean.of(MessageEntity.class, "id", 6L, "messageId", "<none@example.com>"), inbox));
        // UpdateFolder shows the existing search folder was retargeted at the new Message-ID
        // before the searches that return 65632.
        assertNotNull(caller.server.lastRequest("UpdateFolder"));
    }
}
