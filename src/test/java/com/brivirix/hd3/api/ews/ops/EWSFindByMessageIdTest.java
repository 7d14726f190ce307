/*
 * Tests two operations that find the server copy of a local message by its Message-ID, run against
 * the stub mailbox that the Caller harness holds. The inline-image test puts the message outside
 * the inbox, so the operation has to search the other folders. It then checks the saved link id,
 * the stored image bytes, and that a second run with the link id set makes no FindItem search. The
 * vault test adds two server copies with the same Message-ID and expects the one that carries both
 * extended properties. Each test gets a new Caller, and tearDown closes it.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.model.EnterpriseVaultMessageItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import stubs.exchange.ServerMailbox;

/** J39 (inline images) and J41 (Enterprise Vault ids): a local message's server copy found by its Message-ID. */
@RunWith(RobolectricTestRunner.class)
public class EWSFindByMessageIdTest {
    /**
     * Extended-property path in one fixed property set with String type; ev() fills the %s with
     * the property name, so every vault property sits in the same set.
     */
    private static final String EV = "<t:ExtendedFieldURI PropertySetId=\"D0F41A15-9E91-D111-84E6-0000F877D428\" PropertyName=\"%s\" PropertyType=\"String\"/>";

    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    /**
     * Local inbox row with id 2, bound to the stub's inbox folder id; both operations receive it
     * as the mailbox to look in.
     */
    private final MailboxEntity inbox = caller.mailbox(2, box.folderId("inbox"), 0, "displayName", "Inbox");

    public EWSFindByMessageIdTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private String message(String folderId, String messageId, String more) {
        // The Message-ID is wrapped in escaped angle brackets because the XML holds them as text,
        // so the stored value keeps its brackets and matches the bracketed local messageId.
        return box.addItem(folderId, "Message", "<t:Subject>s</t:Subject><t:InternetMessageId>&lt;" + messageId + "&gt;</t:InternetMessageId>" + more);
    }

    private static String ev(String name, String value) {
        return "<t:ExtendedProperty>" + String.format(EV, name) + "<t:Value>" + value + "</t:Value></t:ExtendedProperty>";
    }

    @Test
    public void fetchesTheInlineImagesOfTheServerCopy() throws Exception {
        String projects = box.addFolder(box.folderId("msgfolderroot"), "Projects", "IPF.Note");
        String id = message(projects, "m1@example.com", "");
        // Bytes are read back from the saved file later, so any change made while copying them
        // would show.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        box.addInlineAttachment(id, "logo.png", "image/png", png, "logo1");
        // A non-inline attachment; the later count of one proves that only inline images are
        // fetched.
        box.addAttachment(id, "plan.txt", "text/plain", new byte[]{'x'});
        // Any id asked for is answered with the first attachment the harness recorded, so the
        // operation gets back the row it has just written.
        when(caller.factory.getAttachmentRepository().getAttachment(anyLong())).thenAnswer(i -> caller.attachments.get(0));
        MessageEntity m = Bean.of(MessageEntity.class, "id", 5L, "messageId", "<m1@example.com>");
        EWSFindInlineAttachmentItem op = new EWSFindInlineAttachmentItem(caller.context, caller.account, caller.alarm, caller.factory);

        // not in the inbox: found by the walk over all folders
        assertEquals(0, op.execute(m, inbox));

        // The found server item id is saved as message 5's link id, and the inline image files
        // already stored for that message are cleared.
        verify(caller.factory.getMessageRepository()).updateLinkEwsId(5L, id);
        verify(caller.factory.getFileManager()).deleteInlineImageAttachment(Caller.ACCOUNT_ID, 5L);
        assertEquals(1, caller.attachments.size());
        AttachmentEntity a = caller.attachments.get(0);
        assertEquals("logo.png", a.getFileName());
        assertEquals("logo1", a.getContentId());
        // The content URI is a file URI, and reading it must give exactly the bytes the server
        // returned.
        assertArrayEquals(png, Files.readAllBytes(new File(URI.create(a.getContentUri())).toPath()));
        verify(caller.factory.getEnvManager()).broadcastAttachment(a);

        // the stored link id is bound directly, without a search
        caller.server.clearRequests();
        // The link id is set on the same entity, so the second execute binds that item directly.
        Bean.values(m).put("linkEwsId", id);
        assertEquals(0, op.execute(m, inbox));
        assertNull(caller.server.lastRequest("FindItem"));
        // The image is fetched again, so the recorded list grows from one attachment to two.
        assertEquals(2, caller.attachments.size());
    }

    @Test
    public void findsTheEnterpriseVaultIds() {
        String inboxId = box.folderId("inbox");
        // A decoy copy with only the saveset id, added first; the lookup has to skip it rather
        // than take the first match.
        message(inboxId, "m2@example.com", ev("Saveset ID", "only-saveset"));
        String id = message(inboxId, "m2@example.com", ev("Saveset ID", "SS1") + ev("Archive ID", "AR1"));
        EWSFindEVItems op = new EWSFindEVItems(caller.context, caller.account, caller.alarm, caller.factory);

        // This lookup keys on serverMessageId, whereas the inline-image operation reads messageId.
        EnterpriseVaultMessageItem ev = op.getMessage(Bean.of(MessageEntity.class, "serverMessageId", "<m2@example.com>"), inbox);

        assertEquals(id, ev.getItemId());
        assertEquals(inboxId, ev.getFolderId());
        assertEquals("SS1", ev.getSavesetId());
        assertEquals("AR1", ev.getArchiveId());
        assertEquals("<m2@example.com>", ev.getMessageId());

        // a copy without both ids gives none
        message(inboxId, "m3@example.com", ev("Archive ID", "AR3"));
        assertNull(op.getMessage(Bean.of(MessageEntity.class, "serverMessageId", "<m3@example.com>"), inbox));
    }
}
