/*
 * Tests three directory lookups against a stub server that knows one user, who has a photo and a
 * second address. EWSFindPeople returns the display name, persona id and photo for an address.
 * EWSGetUserInfo returns the user's addresses, name and photo, and EWSGetUserAlias returns the
 * addresses and name. The failure cases show which fields stay empty for an unknown person, for an
 * older server build, and when one ResolveNames call fails.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.model.EWSUserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;

import kotlin.Pair;
import stubs.exchange.DirectoryUser;

/** J4 (EWSFindPeople), J5 (EWSGetUserInfo) and J6's second entry (EWSGetUserAlias). */
@RunWith(RobolectricTestRunner.class)
public class EWSPeopleLookupTest {
    private static final String ANN = "ann@example.com";
    private final Caller caller = new Caller();
    private final DirectoryUser ann = caller.server.addUser(ANN, "Ann Lee");
    /**
     * The expected photo is the raw bytes in standard Base64, the form the results return.
     */
    private final String photo = Base64.getEncoder().encodeToString(new byte[]{7, 8, 9});

    public EWSPeopleLookupTest() throws Exception {
        ann.photo = new byte[]{7, 8, 9};
        // The second address, expected after the primary one in the address lists.
        ann.aliases.add("ann.lee@example.com");
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private EWSFindPeople.Task.Result findPeople(String email) throws Exception {
        return new EWSFindPeople(caller.context, caller.hostAuth, caller.server.url(), email, "", caller.alarm, caller.factory).execute();
    }

    @Test
    public void findsThePersonWithPhoto() throws Exception {
        EWSFindPeople.Task.Result found = findPeople(ANN);
        assertEquals("Ann Lee", found.getDisplayName());
        assertEquals(ann.personaId, found.getPersonaId());
        assertEquals(photo, found.getPhotoData());
    }

    @Test
    public void unknownPersonOrOldServerLeavesFieldsEmpty() throws Exception {
        EWSFindPeople.Task.Result unknown = findPeople("nobody@example.com");
        assertNull(unknown.getDisplayName());
        assertNull(unknown.getPersonaId());
        assertNull(unknown.getPhotoData());

        // The server reports build 14.3; the lookup then makes no GetUserPhoto request, so it
        // finds the name but no photo.
        caller.server.setServerBuild(14, 3, 123, 3, "Exchange2010_SP2");
        caller.server.clearRequests();
        EWSFindPeople.Task.Result old = findPeople(ANN);
        assertEquals("Ann Lee", old.getDisplayName());
        assertNull(old.getPhotoData());
        assertNull(caller.server.lastRequest("GetUserPhoto"));
    }

    @Test
    public void getsAliasesNameAndPhoto() {
        List<String> addresses = List.of(ANN, "ann.lee@example.com");
        // The address list gives the primary address first, then the alias.
        assertEquals(new EWSUserInfo(addresses, "Ann Lee", photo), new EWSGetUserInfo(caller.context, caller.account, ANN, caller.factory).run());
        assertEquals(new Pair<>(addresses, "Ann Lee"), new EWSGetUserAlias(caller.context, caller.account, ANN, caller.factory).run());
    }

    @Test
    public void eachUserInfoStepFailsAlone() {
        // Only the next ResolveNames fails: addresses and name come back null, while the photo is
        // still fetched.
        caller.server.failNext("ResolveNames", "ErrorInternalServerError", "directory down");
        assertEquals(new EWSUserInfo(null, null, photo), new EWSGetUserInfo(caller.context, caller.account, ANN, caller.factory).run());
        // An unknown user gives an empty address list rather than null, and neither a name nor a
        // photo.
        assertEquals(new EWSUserInfo(List.of(), null, null),
                new EWSGetUserInfo(caller.context, caller.account, "nobody@example.com", caller.factory).run());
    }
}
