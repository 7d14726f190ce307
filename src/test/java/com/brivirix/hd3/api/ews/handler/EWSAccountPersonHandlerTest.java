/*
 * Runs EWSAccountPersonHandler against the stub Exchange server in the Caller harness. It checks
 * when updateAccountExtraIfNeed fetches the user's persona and what it writes into
 * AccountExtraData. The constructor seeds the directory user's department, company and title, plus
 * an existing mailbox usage that must survive the update. Bean.values sets account values that
 * steer the handler down its skip paths.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.model.AccountExtraData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.exchange.DirectoryUser;

/** J3: FindPeople + GetPersona into the account's extra data. */
@RunWith(RobolectricTestRunner.class)
public class EWSAccountPersonHandlerTest {
    private final Caller caller = new Caller();
    private final DirectoryUser me = caller.server.user(caller.server.mailbox().email());

    /**
     * Mailbox usage 42 is stored beforehand to show that the update keeps fields it does not
     * fetch.
     */
    public EWSAccountPersonHandlerTest() throws Exception {
        me.department = "Sales";
        me.company = "Contoso";
        me.title = "Lead";
        AccountExtraData old = new AccountExtraData();
        old.setMailboxUsage(42L);
        caller.account.setAccountExtraData(old);
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * Builds a fresh handler for each call with the given server version; the fifth argument is
     * null.
     */
    private boolean update(double version) {
        return new EWSAccountPersonHandler(caller.context, caller.account, version, caller.hostAuth, null, caller.alarm, caller.factory)
                .updateAccountExtraIfNeed();
    }

    @Test
    public void storesDepartmentCompanyAndTitle() {
        assertTrue(update(16.0));
        AccountExtraData data = caller.account.getAccountExtraData();
        assertEquals(me.personaId, data.getPersonaId());
        assertEquals("Sales", data.getDepartment());
        assertEquals("Contoso", data.getCompanyName());
        assertEquals("Lead", data.getTitle());
        assertEquals(Long.valueOf(42), data.getMailboxUsage());
        // verify only works on a Mockito mock, so this confirms the changed account was handed to
        // the repository.
        verify(caller.factory.getAccountRepository()).updateAccountExtraData(caller.account);
        // The FindPeople query carries the mailbox address with an "SMTP:" prefix.
        assertTrue(caller.server.lastRequest("FindPeople").body.contains("SMTP:" + me.email));
    }

    @Test
    public void skipsOldServersOutlookAndComplianceAndReusesAKnownPersonaId() {
        // Version 15.0, an Outlook server and a compliance account each return false, and the
        // empty request log below shows none of them reached the server.
        assertFalse(update(15.0));
        Bean.values(caller.account).put("outlookServer", true);
        assertFalse(update(16.0));
        Bean.values(caller.account).put("outlookServer", false);
        Bean.values(caller.account).put("compliance", true);
        assertFalse(update(16.0));
        assertTrue(caller.server.requests().isEmpty());

        Bean.values(caller.account).put("compliance", false);
        // With a persona id already known, no FindPeople request is sent, yet the department is
        // still filled from the persona.
        Bean.values(caller.account).put("tempPersonaId", me.personaId);
        assertTrue(update(16.0));
        assertNull(caller.server.lastRequest("FindPeople"));
        assertEquals("Sales", caller.account.getAccountExtraData().getDepartment());
    }
}
