/*
 * Tests EWSOnlineSearchHandler.searchMailbox, which turns search params into a FindItem query. It
 * returns the server's total hit count, saves only hits not already stored into the search-results
 * mailbox, tags stored hits with the search keyword and records a sync status on that mailbox.
 * Targets it does not support send no request.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.manager.IConversationIdGenerator;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.List;

import stubs.exchange.ServerMailbox;

/** J33: online search, through SearchFilter and SearchSyntax as the handler uses them. */
@RunWith(RobolectricTestRunner.class)
public class EWSOnlineSearchHandlerTest {
    private final Caller caller = new Caller();
    private final ServerMailbox box = caller.server.mailbox();
    private final String inboxId = box.folderId("inbox");
    private final MailboxEntity inbox = caller.mailbox(2, inboxId, 0);
    /**
     * Local id 50 and type 8 make this the search-results mailbox that the stubs below return.
     */
    private final MailboxEntity results = caller.mailbox(50, "search", 8);
    private final MailboxRepository boxes = caller.factory.getMailboxRepository();
    private final MessageRepository messages = caller.factory.getMessageRepository();

    public EWSOnlineSearchHandlerTest() throws Exception {
        // The protocol version is set before the handler is built.
        Bean.values(caller.account).put("protocolVersion", "16.1");
        when(boxes.getOrCreateSearchFolder(Caller.ACCOUNT_ID)).thenReturn(results);
        when(boxes.getMailboxByAccountIdAndType(Caller.ACCOUNT_ID, 8)).thenReturn(results);
        // The handler maps a hit's folder back to a local mailbox through this list, which holds
        // only the inbox.
        when(boxes.getMailboxReference(Caller.ACCOUNT_ID, true)).thenReturn(List.of(inbox));
        when(caller.factory.createConversationIdGenerator(anyLong())).thenReturn(mock(IConversationIdGenerator.class));
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private int search(Object... pairs) {
        // Params come from name/value pairs; 50 is the second argument of every search.
        return new EWSOnlineSearchHandler(caller.context, caller.account, caller.alarm, caller.factory)
                .searchMailbox(Bean.of(ISearchParams.class, pairs), 50);
    }

    private String mail(String from, String subject, String received) {
        // Each call builds a message item with subject, sender address and received time, and
        // returns its server id.
        return box.addItem(inboxId, "Message", "<t:Subject>" + subject + "</t:Subject><t:From><t:Mailbox><t:EmailAddress>"
                + from + "</t:EmailAddress></t:Mailbox></t:From><t:DateTimeReceived>" + received + "</t:DateTimeReceived>");
    }

    @Test
    public void savesNewHitsInTheSearchFolderAndCountsAll() {
        String known = mail("bob@example.com", "Status report Q1", "2020-06-10T10:00:00Z");
        mail("bob@example.com", "status report Q2", "2020-06-11T10:00:00Z");
        mail("carol@example.com", "Status report Q3", "2020-06-12T10:00:00Z");
        mail("bob@example.com", "Lunch", "2020-06-13T10:00:00Z");
        // The Q1 report is already stored locally as id 77, so it is tagged and not saved again.
        when(messages.getMessageIdByServerId(inbox, known)).thenReturn(77L);

        // Whitespace is collapsed and terms are joined with AND. Bob's two status reports match
        // regardless of case: the Q3 one is from another sender and Lunch has no match.
        assertEquals(2, search("offset", 0, "limit", 10, "mailboxId", 2L, "filter", " from:bob\t \"status  report\"\n"));

        assertTrue(caller.server.lastRequest("FindItem").body.contains("from:bob AND \"status report\"</"));
        // Earlier results in mailbox 50 are flagged before the new hits are written.
        verify(messages).updateDeleteFlagsAllMessageByMailboxId(Caller.ACCOUNT_ID, 50);
        // The keyword keeps the sender term and the phrase without "from:" or quotes.
        verify(messages).updateSearchKeyword("bob status report", List.of(77L));
        assertEquals(1, caller.savedMessages.size());
        MessageEntity hit = caller.savedMessages.get(0);
        assertEquals("status report Q2", hit.getSubject());
        assertEquals(50, hit.getMailboxKey());
        assertEquals(2, hit.getSourceMailboxKey());
        assertEquals("bob status report", hit.getSearchKeyword());
        // The status records the hit count of 2.
        verify(boxes).updateSyncStatus(eq(results), eq(0), eq(107), eq(2), anyLong());
    }

    @Test
    public void pagesWithinTheDateRange() {
        for (int day = 10; day < 14; day++) mail("bob@example.com", "report " + day, "2020-06-" + day + "T10:00:00Z");
        mail("bob@example.com", "report late", "2020-07-20T10:00:00Z");

        // offset 0, limit 2: the first two of four hits in June, more to come
        assertEquals(4, search("offset", 0, "limit", 2, "mailboxId", 2L, "filter", "report",
                "startDate", new Date(1591012800000L), "endDate", new Date(1593518400000L)));
        // The date range comes first, followed by two spaces and then AND.
        assertTrue(caller.server.lastRequest("FindItem").body.contains("Received:06/01/2020..06/30/2020  AND report</"));
        // With limit 2 only two of the four June hits are saved, while the return value is the
        // total of 4.
        assertEquals(2, caller.savedMessages.size());
        // Status code 0 is recorded with the full count of 4.
        verify(boxes).updateSyncStatus(eq(results), eq(0), eq(0), eq(4), anyLong());
    }

    @Test
    public void unsupportedTargetsSearchNothing() {
        // whole account: server id "0", no request, error status
        assertEquals(0, search("offset", 0, "limit", 10, "mailboxId", 2L, "filter", "x", "entireMailbox", true));
        // The whole-account case still records a status on the results mailbox, with code 106 and
        // 0 hits.
        verify(boxes).updateSyncStatus(eq(results), eq(0), eq(106), eq(0), anyLong());
        // drafts (type 3): 0 results, no job
        caller.mailbox(3, box.folderId("drafts"), 3);
        assertEquals(0, search("offset", 0, "limit", 10, "mailboxId", 3L, "filter", "x"));
        // Neither search sent a FindItem.
        assertNull(caller.server.lastRequest("FindItem"));
        verify(boxes, times(1)).updateSyncStatus(any(), eq(4));
    }
}
