/*
 * Tests EWSSearchDirectoryOperation.search over two directory users who share a name prefix. Each
 * hit becomes a GAL row whose fields are derived from the directory entry, and a user's photo is
 * written to a file under caller.files and referenced from the row. A search with no match returns
 * null.
 */
package com.brivirix.hd3.api.ews.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.domain.model.GalResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import stubs.exchange.DirectoryUser;

/** J10: ResolveNames over the directory into GAL rows, photos cached by GalPhotoCache. */
@RunWith(RobolectricTestRunner.class)
public class EWSSearchDirectoryOperationTest {
    /**
     * The test compares these bytes with the cached photo file.
     */
    private static final byte[] PHOTO = {1, 2, 3, 4};
    private final Caller caller = new Caller();

    public EWSSearchDirectoryOperationTest() throws Exception {
        DirectoryUser alice = caller.server.addUser("alice@example.com", "Alice Smith");
        alice.company = "Contoso";
        alice.title = "Engineer";
        alice.office = "B1";
        alice.mobilePhone = "+1 555 0100";
        alice.businessPhone = "+1 555 0101";
        alice.photo = PHOTO;
        // The second user has no photo, so the row has no photo key.
        caller.server.addUser("alan@example.com", "Alan Jones");
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private Map<String, GalResult.GalData> search(String filter, String photoUri) {
        // Results start at offset 0, with up to 10 rows.
        GalResult result = new EWSSearchDirectoryOperation(caller.context, caller.account, caller.alarm, caller.factory, photoUri)
                .search(filter, 0, 10, true);
        if (result == null) return null;
        Map<String, GalResult.GalData> rows = new HashMap<>();
        // Rows are keyed by email address because row order is not fixed.
        for (GalResult.GalData row : result.getGalData()) rows.put(row.get("emailAddress"), row);
        return rows;
    }

    @Test
    public void findsDirectoryEntriesWithTheirPhoto() throws Exception {
        Map<String, GalResult.GalData> rows = search("Al", "content://gal/photos");
        assertEquals(Set.of("alice@example.com", "alan@example.com"), rows.keySet());
        GalResult.GalData alice = rows.get("alice@example.com");
        // Row _id values are 0 and 1 in either order.
        assertEquals(Set.of("0", "1"), Set.of(alice.get("_id"), rows.get("alan@example.com").get("_id")));
        // The alias is the address's local part, and first and last names are split from the
        // display name; home phone is absent and reads null.
        String[] fields = {"alias", "alice", "company", "Contoso", "displayName", "Alice Smith", "firstName", "Alice", "lastName", "Smith",
                "mobilePhone", "+1 555 0100", "workPhone", "+1 555 0101", "homePhone", null, "office", "B1", "title", "Engineer"};
        for (int i = 0; i < fields.length; i += 2) assertEquals(fields[i], fields[i + 1], alice.get(fields[i]));
        String photo = alice.get("photo");
        // The photo value is the given URI plus "/" and the cached file's name.
        assertTrue(photo, photo.startsWith("content://gal/photos/"));
        File cached = new File(caller.files, photo.substring(photo.lastIndexOf('/') + 1));
        assertArrayEquals(PHOTO, Files.readAllBytes(cached.toPath()));
        assertFalse(rows.get("alan@example.com").containsKey("photo"));

        // With an empty photo URI the row holds a file URI to the same cached file.
        assertEquals(cached, new File(URI.create(search("alice", "").get("alice@example.com").get("photo"))));
    }

    @Test
    public void noMatchGivesNull() {
        // No match gives null, not an empty result.
        assertNull(search("nobody", "content://gal/photos"));
    }
}
