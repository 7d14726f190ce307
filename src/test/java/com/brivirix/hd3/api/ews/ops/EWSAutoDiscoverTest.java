/*
 * Tests EWSAutoDiscover with an address whose domain is the harness server's host and HTTPS port,
 * so discovery reaches that server. The constructor registers the address as an alias of the
 * mailbox user so the server recognises it. discover builds a fresh operation for each call and
 * returns only the service URL it found.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Autodiscover derives its host from the e-mail domain; here the domain names this machine and the
 * stand-in's HTTPS port ("127.0.0.1:port"); ews-java-api accepts its single self-signed certificate.
 */
@RunWith(RobolectricTestRunner.class)
public class EWSAutoDiscoverTest {
    private final Caller caller = new Caller();
    private final String email = "user@" + caller.server.host() + ":" + caller.server.httpsPort();

    public EWSAutoDiscoverTest() throws Exception {
        // Without this alias the server would treat the address as unknown, as the second test
        // does on purpose.
        caller.server.user(caller.server.mailbox().email()).aliases.add(email);
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    private String discover(String address) throws Exception {
        return new EWSAutoDiscover(caller.context, caller.hostAuth, address, "", null, caller.factory).execute().getServiceUrl();
    }

    @Test
    public void discoversTheEwsUrlOfTheAddress() throws Exception {
        assertEquals(caller.server.httpsUrl(), discover(email));
    }

    @Test
    public void unknownAddressFallsBackToTheHostsEndpoint() throws Exception {
        String unknown = "nobody@" + caller.server.host() + ":" + caller.server.httpsPort();
        // The fallback URL has no port and the fixed /EWS/Exchange.asmx path.
        assertEquals("https://" + caller.server.host() + "/EWS/Exchange.asmx", discover(unknown));
        // With the host auth's address removed there is nothing to fall back to, so the result is
        // null.
        Bean.values(caller.hostAuth).remove("address");
        assertNull(discover(unknown));
    }
}
