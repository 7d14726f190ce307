/*
 * Tests the handlers that fetch a message's raw MIME from the server and pass it on. The
 * whole-message and S/MIME handlers write it to a file, the body and meeting handlers give it to
 * EmlManager.saveMessage, and the header handler parses it and stores selected headers. Each test
 * adds the MIME to the server's inbox, runs a handler against the local inbox entity and compares
 * exact bytes or fields.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.harness.PlainFile;
import com.brivirix.hd3.api.ews.job.EWSJobFetchSMIMEItemOperation;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.model.MimeHeaderItem;
import com.brivirix.hd3.domain.utils.mime.MimeHeader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** J35 (whole / body / S/MIME), J36 (meeting MIME) and J37 (headers): a message's MIME from the server. */
@RunWith(RobolectricTestRunner.class)
public class EWSMimeFetchHandlersTest {
    /**
     * Header lines end in CRLF and a blank line separates them from the body; tests compare exact
     * text, so these line endings matter.
     */
    private static final String MIME = "Message-ID: <m1@example.com>\r\nIn-Reply-To: <m0@example.com>\r\n"
            + "Sensitivity: Private\r\nFrom: bob@example.com\r\nSubject: Plan\r\n\r\nSee you.\r\n";

    private final Caller caller = new Caller();
    private final String inboxId = caller.server.mailbox().folderId("inbox");
    private final MailboxEntity inbox = caller.mailbox(2, inboxId, 0);
    private final EmlManager eml = caller.factory.getEmlManager();
    /** What the jobs handed to EmlManager.saveMessage. */
    private final List<String> saved = new ArrayList<>();

    public EWSMimeFetchHandlersTest() throws Exception {
        // Each saveMessage call reads argument 1 to the end as UTF-8 and appends it, so saved
        // lists what was handed over, in call order.
        doAnswer(i -> saved.add(new String(((InputStream) i.getArgument(1)).readAllBytes(), StandardCharsets.UTF_8)))
                .when(eml).saveMessage(any(), any(), anyBoolean());
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private MessageEntity message(String serverId) {
        // Id 5 is what updateMessageHeader is verified with later.
        return Bean.of(MessageEntity.class, "id", 5L, "serverId", serverId);
    }

    private static String text(Object file) throws Exception {
        // Handlers hand back files as PlainFile, so the cast reads the file they wrote.
        return Files.readString(((PlainFile) file).file.toPath());
    }

    @Test
    public void downloadsTheRawMessage() throws Exception {
        // addMime returns the server id the handlers fetch by.
        MessageEntity m = message(caller.server.mailbox().addMime(inboxId, MIME));
        EWSMessageFetchHandler whole = new EWSMessageFetchHandler(caller.context, caller.account, inbox, caller.alarm, caller.factory);
        assertEquals(1, whole.performSync(m));
        assertEquals(MIME, text(whole.getFile()));

        // The body fetch hands the whole MIME, not just the body, to saveMessage.
        assertEquals(1, new EWSBodyFetchHandler(caller.context, caller.account, inbox, caller.alarm, caller.factory).performSync(m, true));
        assertEquals(List.of(MIME), saved);

        // A one-element array lets the lambda keep the file it creates, so the test can read what
        // the handler wrote into it.
        PlainFile[] smime = new PlainFile[1];
        when(caller.factory.getFileManager().createSMIMEFile(m)).thenAnswer(i ->
                smime[0] = new PlainFile(Files.createTempFile(caller.files.toPath(), "smime", ".eml").toFile()));
        assertEquals(1, new EWSSMIMEFetchHandler(caller.context, caller.account, inbox, caller.alarm, caller.factory).performSync(m));
        assertEquals(MIME, text(smime[0]));

        // a message the server no longer has: nothing written, protocol error
        caller.server.mailbox().delete(m.getServerId());
        // A new handler is used because the first one already holds a file.
        assertEquals(2, new EWSMessageFetchHandler(caller.context, caller.account, inbox, caller.alarm, caller.factory).performSync(m));
        // the job itself reports it, whatever the file holds
        PlainFile file = new PlainFile(Files.createTempFile(caller.files.toPath(), "job", ".eml").toFile());
        // The job reuses the first handler and its properties, and returns 2 because the message
        // is gone on the server; the empty temp file does not change that.
        assertEquals(2, new EWSJobFetchSMIMEItemOperation(caller.context, whole, inbox, m, file, caller.factory)
                .run(caller.account, whole.getProperties()));
    }

    @Test
    public void storesAMeetingMessagesMime() {
        MessageEntity m = message(caller.server.mailbox().addMime(inboxId, MIME));
        assertEquals(1, new EWSMimeCalendarFetchHandler(caller.context, caller.account, inbox, caller.alarm, caller.factory).performSync(m));
        assertEquals(List.of(MIME), saved);
    }

    @Test
    public void storesTheHeaders() {
        // getMessageHeader is stubbed with the parser below, so the handler's field mapping is
        // checked on real header text.
        when(eml.getMessageHeader(any())).thenAnswer(i -> header((InputStream) i.getArgument(0)));
        MessageEntity m = message(caller.server.mailbox().addMime(inboxId, MIME));
        // This handler returns 0 on success, not 1.
        assertEquals(0, new EWSMessageHeaderFetchHandler(caller.context, caller.account, inbox, caller.alarm, caller.factory).performSync(m));
        ArgumentCaptor<MimeHeaderItem> h = ArgumentCaptor.forClass(MimeHeaderItem.class);
        verify(caller.factory.getMessageRepository()).updateMessageHeader(eq(5L), h.capture());
        assertEquals("<m1@example.com>", h.getValue().messageId);
        assertEquals("<m0@example.com>", h.getValue().inReplyTo);
        // "Sensitivity: Private" becomes 2.
        assertEquals(2, h.getValue().sensitivity);
        // indexOf finds the blank line and +2 keeps the last header's CRLF, so rawHeader is all
        // header lines without the blank line.
        assertEquals(MIME.substring(0, MIME.indexOf("\r\n\r\n") + 2), h.getValue().rawHeader);

        // mailbox types from 64 up are not fetched
        caller.server.clearRequests();
        MailboxEntity shared = caller.mailbox(3, inboxId, 64);
        // A mailbox of type 64 returns 5 and sends no GetItem.
        assertEquals(5, new EWSMessageHeaderFetchHandler(caller.context, caller.account, shared, caller.alarm, caller.factory).performSync(m));
        assertNull(caller.server.lastRequest("GetItem"));
    }

    /** The caller's header parser: the lines up to the first blank one. */
    private static MimeHeader header(InputStream in) throws Exception {
        String all = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        String raw = all.substring(0, all.indexOf("\r\n\r\n") + 2);
        return new MimeHeader() {
            public int size() {
                // Counts header lines; the text ends in CRLF, and split drops the trailing empty
                // string.
                return raw.split("\r\n").length;
            }

            public String getFirst(String name) {
                // The name goes into the pattern unescaped, and matching is case-insensitive and
                // per line; the first match is returned trimmed, or null if there is none.
                Matcher v = Pattern.compile("(?im)^" + name + ":(.*)$").matcher(raw);
                return v.find() ? v.group(1).trim() : null;
            }

            public String writeToString() {
                return raw;
            }
        };
    }
}
