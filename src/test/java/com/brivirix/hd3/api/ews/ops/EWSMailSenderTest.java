/*
 * Tests the outbox sender against a stub server that holds the account's own mailbox and a second
 * recipient mailbox. Each outgoing message is a mocked repository entity whose MIME builder writes
 * RFC 822 text to a file in the harness directory. The sender opens that file through the mocked
 * FileManager and sends it; on success it deletes the local row and the file. The tests cover
 * plain and multipart sends, failures that must leave everything in place, delayed sending through
 * a DelaySender, and replies and forwards that are built from the entity's recipients, body and
 * attachments.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.base.ops.delegate.SendMailDelegate;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.harness.PlainFile;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class EWSMailSenderTest {
    /**
     * Local id of the outbox; sender() loads this row, and each test lists pending message ids
     * under it.
     */
    private static final long OUTBOX = 10;
    private final Caller caller = new Caller();
    private final ServerMailbox me = caller.server.mailbox();
    /**
     * A second mailbox on the same server; it is the To recipient of the test mails, so delivery
     * is checked in its inbox.
     */
    private final ServerMailbox boss = caller.server.addMailbox("boss@example.com", "Boss");
    private final MessageRepository messages = caller.factory.getMessageRepository();

    public EWSMailSenderTest() throws Exception {
        // Registers the outbox row before any sender() call fetches it from the mailbox
        // repository.
        caller.mailbox(OUTBOX, "outbox", 4);
        // Every content URI in these tests is a file URI, so opening it as a file stream gives the
        // bytes; a test can still stub a single URI to throw.
        when(caller.factory.getFileManager().openInputStream(anyString()))
                .thenAnswer(i -> new FileInputStream(new File(URI.create(i.getArgument(0)))));
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * With a null delay the sender sends at once; a mocked DelaySender lets a test watch the
     * scheduling instead.
     */
    private EWSMailSender sender(SendMailDelegate.DelaySender delay) {
        return new EWSMailSender(caller.context, caller.account, caller.factory.getMailboxRepository().getMailbox(OUTBOX),
                caller.alarm, delay, caller.factory);
    }

    /** An outbox message whose MIME builder writes this RFC 822 text (none: a file that is not there). */
    private MessageEntity outgoing(long id, String mime, Object... pairs) throws Exception {
        MessageEntity m = Bean.of(MessageEntity.class, pairs);
        Bean.values(m).put("id", id);
        when(messages.getMessage(id)).thenReturn(m);
        File f = new File(caller.files, "out-" + id + ".eml");
        // The file is written only when the builder is requested, so with mime null the builder
        // returns a path that was never created and the send fails when it reads it.
        when(caller.factory.getEmlManager().createMIMEBuilder(m)).thenAnswer(i -> {
            if (mime != null) Files.writeString(f.toPath(), mime);
            // NxMIMEBuilder is implemented by a lambda, so it has one abstract method; here that
            // method returns the output file.
            return (NxMIMEBuilder) () -> new PlainFile(f);
        });
        return m;
    }

    private static String mime(String subject, String attachment) {
        String head = "From: Test User <user@example.com>\r\nTo: Boss <boss@example.com>\r\nSubject: " + subject
                + "\r\nMIME-Version: 1.0\r\n";
        // No attachment: a single text/plain part.
        if (attachment == null) return head + "Content-Type: text/plain; charset=utf-8\r\n\r\nHello\r\n";
        // With an attachment: multipart/mixed with boundary b1, a text part, and a part whose name
        // appears in both Content-Type and Content-Disposition, so the server reports that name.
        return head + "Content-Type: multipart/mixed; boundary=b1\r\n\r\n--b1\r\nContent-Type: text/plain\r\n\r\nSee file\r\n"
                + "--b1\r\nContent-Type: text/plain; name=" + attachment + "\r\nContent-Disposition: attachment; filename="
                + attachment + "\r\n\r\nfile body\r\n--b1--\r\n";
    }

    /**
     * Sets up a reply or forward whose subject is RE: or FW: followed by Budget, with recipients
     * parsed and packed the way the repository stores them. A forward names the original by itemId
     * and a reply by instanceId. The MIME subject "unused" never reaches the recipient, so finding
     * "RE: Budget" proves the mail was built from the entity fields.
     */
    private void reply(long id, String originalId, boolean forward, String to, String cc) throws Exception {
        outgoing(id, mime("unused", null), "subject", (forward ? "FW: " : "RE: ") + "Budget",
                "to", Address.pack(Address.parse(to)), "cc", cc == null ? null : Address.pack(Address.parse(cc)));
        when(messages.getOriginalMessageInfo(id)).thenReturn(Bean.of(OriginalMessageInfo.class,
                forward ? "itemId" : "instanceId", originalId, "collectionId", "inbox", "forward", forward));
    }

    /**
     * Attachment names in the server's order, so the list assertions also check ordering.
     */
    private static List<String> names(ServerMailbox box, String itemId) {
        List<String> r = new ArrayList<>();
        for (String a : box.attachmentIds(itemId)) r.add(box.attachmentName(a));
        return r;
    }

    @Test
    public void sendsTheOutboxWithAndWithoutAttachments() throws Exception {
        outgoing(1, mime("Plain", null));
        outgoing(2, mime("With file", "report.txt"));
        when(messages.getMessageIds(OUTBOX)).thenReturn(List.of(1L, 2L));

        // With no delay sender, performSync sends both listed messages; 0 means every send went
        // through.
        assertEquals(0, sender(null).performSync(false));

        String inbox = boss.folderId("inbox");
        assertNotNull(boss.find(inbox, "Plain"));
        String withFile = boss.find(inbox, "With file");
        assertEquals(List.of("report.txt"), names(boss, withFile));
        // The delivered copy arrives unread.
        assertEquals("false", boss.get(withFile, "IsRead"));
        assertNotNull(me.find(me.folderId("sentitems"), "Plain"));
        assertEquals(List.of("report.txt"), names(me, me.find(me.folderId("sentitems"), "With file")));
        // The last CreateItem uses the SendAndSaveCopy disposition, which is why a copy also
        // appears in the sender's sent items.
        assertTrue(caller.server.lastRequest("CreateItem").body.contains("SendAndSaveCopy"));
        verify(messages).deleteMessageById(1, DeleteOptionParam.None);
        verify(messages).deleteMessageById(2, DeleteOptionParam.None);
        // The temporary MIME file of the sent message is gone afterwards.
        assertFalse(new File(caller.files, "out-2.eml").exists());
    }

    @Test
    public void failedSendsStayInTheOutboxAndDelayedSendsWait() throws Exception {
        outgoing(3, mime("Denied", null));
        outgoing(4, null);
        // With the account address changed to the recipient's, the send returns 65695; the
        // missing-file and quota cases below return 65632 instead.
        Bean.values(caller.account).put("emailAddress", "boss@example.com");
        assertEquals(65695, sender(null).sendMail(3, true));
        Bean.values(caller.account).put("emailAddress", me.email());
        // Message 4 has no MIME file, because outgoing() was given null.
        assertEquals(65632, sender(null).sendMail(4, true));
        // The injected quota error applies only to the next CreateItem.
        caller.server.failNext("CreateItem", "ErrorQuotaExceeded", "The mailbox quota was exceeded.");
        assertEquals(65632, sender(null).sendMail(3, true));
        // None of the three failures deleted its row or left a copy in sent items.
        verify(messages, never()).deleteMessageById(anyLong(), any());
        assertTrue(me.itemIds(me.folderId("sentitems")).isEmpty());

        // The mocked DelaySender reports a delay of 5000 ms, and only message 3 is pending for
        // these runs.
        SendMailDelegate.DelaySender delay = mock(SendMailDelegate.DelaySender.class);
        when(delay.getDelayMillis()).thenReturn(5000L);
        when(messages.getMessageIds(OUTBOX)).thenReturn(List.of(3L));
        EWSMailSender delayed = sender(delay);
        // Neither performSync call delivers the mail: the true call schedules the reported delay,
        // and the recipient's inbox is still empty afterwards.
        assertEquals(0, delayed.performSync(false));
        delayed.performSync(true);
        verify(delay).schedule(5000L);
        assertNull(boss.find(boss.folderId("inbox"), "Denied"));
        // performDelaySync(true) cancels the scheduled send; only performDelaySync(false) delivers
        // the mail.
        delayed.performDelaySync(true);
        verify(delay).cancel();
        delayed.performDelaySync(false);
        assertNotNull(boss.find(boss.folderId("inbox"), "Denied"));
    }

    @Test
    public void repliesAndForwardsWithTheLocalRecipientsBodyAndAttachments() throws Exception {
        ServerMailbox carol = caller.server.addMailbox("carol@example.com", "Carol");
        // The original mail sits in the account's inbox with a PDF attachment that only a forward
        // should carry.
        String original = me.addMessage(me.folderId("inbox"), "boss@example.com", "Budget", "Numbers attached");
        me.addAttachment(original, "orig.pdf", "application/pdf", new byte[]{1, 2, 3});

        // To uses a quoted display name that contains a comma; Cc holds a comment-style name plus
        // an entry that is not an address, which must be dropped while both real names survive.
        reply(5, original, false, "\"Boss, The\" <boss@example.com>", "carol@example.com (Carol C.); not-an-address");
        // The pair holds a plain body and an HTML body; the HTML one is what arrives.
        when(messages.getBodyByMessageId(5)).thenReturn(new Pair<>("Fine", "<p>Fine by me</p>"));
        assertEquals(0, sender(null).sendMail(5, true));
        String re = boss.find(boss.folderId("inbox"), "RE: Budget");
        assertTrue(boss.get(re, "Body").contains("<p>Fine by me</p>"));
        assertTrue(boss.xml(re).contains("Boss, The"));
        assertTrue(boss.xml(re).contains("Carol C."));
        assertFalse(boss.xml(re).contains("not-an-address"));
        // A reply carries none of the original's attachments.
        assertTrue(names(boss, re).isEmpty());
        assertNotNull(carol.find(carol.folderId("inbox"), "RE: Budget"));
        verify(messages).deleteMessageById(5, DeleteOptionParam.None);

        // A real file for the inline image, referenced in the HTML by its file URI, so the sender
        // has to rewrite that src.
        File logo = new File(caller.files, "logo.png");
        Files.write(logo.toPath(), new byte[]{9, 9});
        String uri = logo.toURI().toString();
        reply(6, original, true, "Carol <carol@example.com>", null);
        when(messages.getBodyByMessageId(6)).thenReturn(new Pair<>("", "<p>FYI</p><img src=\"" + uri + "\">"));
        // Three local attachments: the inline logo the body uses, a plain file given as bytes, and
        // an inline image whose content id the body never references. The expected list drops the
        // third and puts the original's PDF first.
        when(caller.factory.getAttachmentRepository().getAttachmentWithMessageId(6)).thenReturn(new AttachmentEntity[]{
                Bean.of(AttachmentEntity.class, "id", 1L, "fileName", "logo.png", "contentId", "logo@local", "contentUri", uri),
                Bean.of(AttachmentEntity.class, "id", 2L, "fileName", "notes.txt", "contentUri", "content://notes",
                        "contentBytes", "notes".getBytes(StandardCharsets.UTF_8)),
                Bean.of(AttachmentEntity.class, "id", 3L, "fileName", "unused.png", "contentId", "gone@local",
                        "contentUri", "content://unused", "contentBytes", new byte[]{7})});
        assertEquals(0, sender(null).sendMail(6, true));
        String fw = carol.find(carol.folderId("inbox"), "FW: Budget");
        assertEquals(List.of("orig.pdf", "logo.png", "notes.txt"), names(carol, fw));
        // The body's src now points at a cid, and the same Content-ID must label a MIME part,
        // which ties the image to the body.
        Matcher cid = Pattern.compile("src=\"cid:([^\"]+)\"").matcher(carol.get(fw, "Body"));
        assertTrue(cid.find());
        // Decoded as ISO-8859-1, so every byte maps to one char and the header search works
        // whatever the bytes are.
        assertTrue(new String(carol.mime(fw), StandardCharsets.ISO_8859_1).contains("Content-ID: <" + cid.group(1) + ">"));
        assertNotNull(me.find(me.folderId("sentitems"), "FW: Budget"));
        // The forward leaves nothing in the drafts folder.
        assertTrue(me.itemIds(me.folderId("drafts")).isEmpty());
    }

    @Test
    public void smartSendsFailWithoutAnOriginalMailOnTheServer() throws Exception {
        // The original ids point at a contact and at a deleted mail; both smart sends return
        // 65632.
        String contact = me.addItem(me.folderId("contacts"), "Contact", "<t:GivenName>Ann</t:GivenName>");
        String gone = me.addMessage(me.folderId("inbox"), "boss@example.com", "Old", "x");
        me.delete(gone);
        reply(7, contact, false, "boss@example.com", null);
        reply(8, gone, true, "boss@example.com", null);
        assertEquals(65632, sender(null).sendMail(7, true));
        assertEquals(65632, sender(null).sendMail(8, true));
        // an attachment whose file cannot be opened: the forward is not sent without it
        reply(9, me.addMessage(me.folderId("inbox"), "boss@example.com", "Budget", "x"), true, "boss@example.com", null);
        when(caller.factory.getAttachmentRepository().getAttachmentWithMessageId(9)).thenReturn(new AttachmentEntity[]{
                Bean.of(AttachmentEntity.class, "id", 4L, "fileName", "lost.txt", "contentUri", "content://lost")});
        FileManager files = caller.factory.getFileManager();
        // Only this URI throws, while other URIs still open as files through the constructor stub.
        doThrow(new FileNotFoundException("content://lost")).when(files).openInputStream("content://lost");
        assertEquals(65632, sender(null).sendMail(9, true));
        // Across all three failures no row was deleted and nothing was delivered.
        verify(messages, never()).deleteMessageById(anyLong(), any());
        assertTrue(boss.itemIds(boss.folderId("inbox")).isEmpty());
    }
}
