/*
 * Checks that EWSServerTimeZone lists the server's time zones as a map from zone id to display
 * name. First, EWSJobGetServerTimeZones is run with the operation's own properties and must return
 * 0. After that, a fresh operation is asked for the map, and after a forced server error it must
 * return null.
 */
package com.brivirix.hd3.api.ews.ops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.job.EWSJobGetServerTimeZones;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EWSServerTimeZoneTest {
    private final Caller caller = new Caller();

    public EWSServerTimeZoneTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /**
     * A new operation is built on every call, so nothing comes from state left on an earlier
     * instance.
     */
    private Map<String, String> timeZones() {
        return new EWSServerTimeZone(caller.context, caller.account, caller.alarm, caller.factory).getTimeZone();
    }

    @Test
    public void listsTheServerTimeZonesAndNullOnFailure() throws Exception {
        EWSServerTimeZone op = new EWSServerTimeZone(caller.context, caller.account, caller.alarm, caller.factory);
        assertEquals(0, new EWSJobGetServerTimeZones(caller.context, op, caller.factory).run(caller.account, op.getProperties()));
        Map<String, String> zones = timeZones();
        assertEquals("(UTC+09:00) Osaka, Sapporo, Tokyo", zones.get("Tokyo Standard Time"));
        assertEquals("(UTC) Coordinated Universal Time", zones.get("UTC"));

        // failNext makes only the next GetServerTimeZones call fail. getTimeZone then returns null
        // rather than throwing.
        caller.server.failNext("GetServerTimeZones", "ErrorInternalServerError", "down");
        assertNull(timeZones());
    }
}
