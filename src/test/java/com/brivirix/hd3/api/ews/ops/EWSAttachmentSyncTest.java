/*
 * Tests EWSAttachmentSync against a mailbox served by the Caller harness. Each test adds an
 * attachment to one inbox message, builds an AttachmentEntity whose location joins that message id
 * and the attachment id with a colon, calls download and expects 0 on success. The saved bytes are
 * then read back through the entity's content URI, and the mocked callback is checked for progress
 * reports. Fields initialise in declaration order, so box and itemId exist before sync is built,
 * and tearDown closes the harness after every test.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.model.AttachmentDownloadCallback;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import stubs.exchange.ServerMailbox;

/** J38: one attachment downloaded through FileAttachment.streamContent, with progress. */
@RunWith(RobolectricTestRunner.class)
public class EWSAttachmentSyncTest {
    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    /**
     * Every entity built by att() points at this one message, so each test only adds attachments
     * to it.
     */
    private final String itemId = box.addMessage(box.folderId("inbox"), "bob@example.com", "Files", "attached");
    private final AttachmentDownloadCallback callback = mock(AttachmentDownloadCallback.class);
    /**
     * The callback is a mock, so the progress reports that download sends can be captured and
     * verified.
     */
    private final EWSAttachmentSync sync = new EWSAttachmentSync(caller.context, caller.account, caller.alarm, callback, caller.factory);

    public EWSAttachmentSyncTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private AttachmentEntity att(long id, String attachmentId, String name, long size) {
        // The message key is fixed at 5, which is the first argument the progress verification
        // expects.
        return Bean.of(AttachmentEntity.class, "id", id, "messageKey", 5L, "fileName", name, "size", size,
                "location", itemId + ":" + attachmentId);
    }

    private static byte[] saved(AttachmentEntity a) throws Exception {
        // The content URI is only set once download has stored the file, so this must run after a
        // successful download.
        return Files.readAllBytes(new File(URI.create(a.getContentUri())).toPath());
    }

    @Test
    public void downloadsAFileAttachmentWithProgress() throws Exception {
        // 200,000 bytes from a seeded Random give the same content on every run.
        byte[] content = new byte[200_000];
        new Random(1).nextBytes(content);
        AttachmentEntity a = att(7, box.addAttachment(itemId, "chart.png", "image/png", content), "chart.png", content.length);

        assertEquals(0, sync.download(a, false));

        assertArrayEquals(content, saved(a));
        assertEquals("image/png", a.getMimeType());
        ArgumentCaptor<Integer> progress = ArgumentCaptor.forClass(Integer.class);
        verify(callback, atLeastOnce()).loadAttachmentStatus(eq(5L), eq(7L), eq(200_000L), eq(1), progress.capture());
        List<Integer> p = progress.getAllValues();
        // The first report below 100 and the last exactly 100 means there were at least two
        // reports; the list is printed if this fails.
        assertTrue(p.toString(), p.get(0) < 100 && p.get(p.size() - 1) == 100);
    }

    @Test
    public void downloadsAnAttachedMessageAsEml() throws Exception {
        String mime = "Subject: Notes\r\nFrom: carol@example.com\r\n\r\nMinutes.\r\n";
        // The size passed is the MIME string's length, which equals its byte count because the
        // text is plain ASCII.
        AttachmentEntity a = att(8, box.addItemAttachment(itemId, "Meeting notes", mime), "Meeting notes", mime.length());

        assertEquals(0, sync.download(a, false));

        // ISO_8859_1 maps each byte to one char, so the file is compared with the string byte for
        // byte.
        assertEquals(mime, new String(saved(a), StandardCharsets.ISO_8859_1));
        // The stored name gains ".eml" and the type becomes message/rfc822, written through the
        // attachment repository.
        verify(caller.factory.getAttachmentRepository()).updateFileNameAndMimeType(8, "Meeting notes.eml", "message/rfc822");
    }

    @Test
    public void reportsMissingAndStopped() {
        box.addAttachment(itemId, "a.txt", "text/plain", new byte[]{1});
        // An attachment id the server does not hold gives a non-zero code rather than an
        // exception.
        assertEquals(65622, sync.download(att(9, "QUJD", "a.txt", 1), false));
        // This entity has no message key or file name, and its location's item id is unknown to
        // the server, which gives a different code.
        assertEquals(65632, sync.download(Bean.of(AttachmentEntity.class, "id", 9L, "location", "QUJD:QUJD"), false));
        // forceStop persists on this instance, so the same request that failed before now returns
        // the stopped code.
        sync.forceStop();
        assertEquals(131086, sync.download(att(9, "QUJD", "a.txt", 1), false));
    }
}
