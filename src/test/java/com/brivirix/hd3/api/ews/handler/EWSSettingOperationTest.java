/*
 * Tests EWSSettingOperation against the ExchangeServer that Caller starts: doUserInformation lists
 * the account's addresses, and doOOF reads and writes the out-of-office settings. Each test seeds
 * the ServerMailbox or queues a server fault, calls a fresh operation, and checks the returned
 * code along with what the server now stores or which requests it received. A code of -1 marks
 * success in every check here, and a failure comes back as another code with no entity. The server
 * starts when the fields are built and stops in tearDown, so every test gets its own.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import com.brivirix.hd3.api.base.ops.SettingOperation.Method;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.entity.OOFContentEntity;
import com.brivirix.hd3.domain.model.OOFContent;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import kotlin.Pair;
import stubs.exchange.ServerMailbox;

/** J6 (doUserInformation), J7 and J8 (doOOF). */
@RunWith(RobolectricTestRunner.class)
public class EWSSettingOperationTest {
    /**
     * Built once per test instance; the constructor starts the server, so each test sees a fresh
     * mailbox.
     */
    private final Caller caller = new Caller();
    /**
     * The account's own server mailbox, where the OOF settings are seeded and read back.
     */
    private final ServerMailbox box = caller.server.mailbox();

    public EWSSettingOperationTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * A new operation on every call, so nothing carries over between calls except what the server
     * and the account hold.
     */
    private EWSSettingOperation operation() {
        return new EWSSettingOperation(caller.context, caller.account, caller.alarm, caller.factory);
    }

    /**
     * Reads the settings and asserts the -1 success code before handing back the entity; any read
     * failure fails the calling test here.
     */
    private OOFContent read() {
        Pair<Integer, OOFContentEntity> got = operation().doOOF(Method.GET, null);
        assertEquals(-1, (int) got.getFirst());
        return (OOFContent) got.getSecond();
    }

    /**
     * The reply texts carry the state, so a write with state 2 stores "in 2" and "out 2", and the
     * test can tell which write reached the server.
     */
    private static OOFContent content(int state, int external, int internal, String start, String end) {
        OOFContent c = new OOFContent();
        c.setOofState(state);
        c.setExternalEnabled(external);
        c.setInternalEnabled(internal);
        c.setInternalReplyMessage("in " + state);
        c.setExternalReplyMessage("out " + state);
        c.setStartTime(start);
        c.setEndTime(end);
        return c;
    }

    /** "state:external internal externalUnknown" */
    private static String flags(OOFContent oof) {
        // The three enabled flags are joined with no separator, so state 2 with external 0,
        // internal 1 and externalUnknown 0 gives "2:010".
        return oof.getOofState() + ":" + oof.getExternalEnabled() + oof.getInternalEnabled() + oof.getExternalUnknownEnabled();
    }

    @Test
    public void listsTheAliasAddresses() {
        // The alias is listed after the primary address, which comes first in the returned array.
        caller.server.user(box.email()).aliases.add("u.ser@example.com");
        Bundle found = operation().doUserInformation(Method.GET, null);
        assertEquals(-1, found.getInt("nx_error_code"));
        assertArrayEquals(new String[]{box.email(), "u.ser@example.com"}, found.getStringArray("account_additional_email_address"));
        // a failed directory lookup is a failure, not an empty list
        caller.server.failNext("ResolveNames", "ErrorServerBusy", "The server is busy.");
        // Only the next ResolveNames call fails, and the result is code 0 rather than success with
        // an empty array.
        assertEquals(0, operation().doUserInformation(Method.GET, null).getInt("nx_error_code"));

        // With no emailAddress on the account the operation returns 61 without reaching the
        // lookup.
        Bean.values(caller.account).remove("emailAddress");
        assertEquals(61, operation().doUserInformation(Method.GET, null).getInt("nx_error_code"));
    }

    @Test
    public void readsOutOfOffice() {
        box.setOof("Scheduled", "Known", "in office", "away");
        OOFContent oof = read();
        // "Scheduled" maps to state 2, and audience "Known" enables internal replies only, giving
        // "2:010".
        assertEquals("2:010", flags(oof));
        assertEquals("in office", oof.getInternalReplyMessage());
        assertEquals("away", oof.getExternalReplyMessage());
        assertEquals(2, oof.getExternalBodyType());
        assertEquals(Instant.parse(box.oof("StartTime")).toEpochMilli(), DateTimeUtils.parseEmailDateTimeToMillis(oof.getStartTime()));
        assertEquals(Instant.parse(box.oof("EndTime")).toEpochMilli(), DateTimeUtils.parseEmailDateTimeToMillis(oof.getEndTime()));
    }

    @Test
    public void writesOutOfOffice() {
        // A successful SET returns -1 with a null entity; only GET returns content.
        Pair<Integer, OOFContentEntity> set = operation().doOOF(Method.SET, content(2, 1, 1, "2026-12-20T09:00:00Z", "2026-12-21T17:30:00Z"));
        assertEquals(-1, (int) set.getFirst());
        assertNull(set.getSecond());
        assertEquals("Scheduled", box.oof("OofState"));
        assertEquals("All", box.oof("ExternalAudience"));
        assertEquals("in 2", box.oof("InternalReply"));
        assertEquals("out 2", box.oof("ExternalReply"));
        // Compared as Instants, so the server's own formatting of the time does not matter.
        assertEquals(Instant.parse("2026-12-20T09:00:00Z"), Instant.parse(box.oof("StartTime")));
        assertEquals(Instant.parse("2026-12-21T17:30:00Z"), Instant.parse(box.oof("EndTime")));
    }

    @Test
    public void mapsStatesAndAudiencesBothWays() {
        box.setOof("Enabled", "All", "", "");
        // "Enabled" with audience "All" sets every flag, so the result is "1:111"; "Disabled" with
        // "None" clears them all.
        assertEquals("1:111", flags(read()));
        box.setOof("Disabled", "None", "", "");
        assertEquals("0:000", flags(read()));
        // External 0 with internal 1 is written as audience "Known", whatever the state.
        operation().doOOF(Method.SET, content(0, 0, 1, null, null));
        assertEquals("Disabled Known", box.oof("OofState") + " " + box.oof("ExternalAudience"));
        // External 1 with internal 0 is written as audience "None", so the external flag on its
        // own does not select "All".
        operation().doOOF(Method.SET, content(1, 1, 0, null, null));
        assertEquals("Enabled None", box.oof("OofState") + " " + box.oof("ExternalAudience"));
        // a schedule needs both ends; without them nothing is sent
        caller.server.clearRequests();
        // A scheduled state with an empty end time returns (0, null) before any request is built.
        assertEquals(new Pair<>(0, null), operation().doOOF(Method.SET, content(2, 1, 1, "2026-12-20T09:00:00Z", "")));
        assertNull(caller.server.lastRequest("SetUserOofSettings"));
    }

    @Test
    public void missingContentDeniedAccessAndServerErrorsReportTheirCodes() {
        // SET with no content fails with (0, null) and sends nothing.
        assertEquals(new Pair<>(0, null), operation().doOOF(Method.SET, null));
        assertNull(caller.server.lastRequest("SetUserOofSettings"));

        // A server error on GetUserOofSettings becomes code 0.
        caller.server.failNext("GetUserOofSettings", "ErrorInternalServerError", "try later");
        assertEquals(new Pair<>(0, null), operation().doOOF(Method.GET, null));

        // The account's address now names another mailbox that exists on the server, and reading
        // its settings returns 14 instead.
        caller.server.addMailbox("boss@example.com", "Boss");
        Bean.values(caller.account).put("emailAddress", "boss@example.com");
        assertEquals(new Pair<>(14, null), operation().doOOF(Method.GET, null));
    }
}
