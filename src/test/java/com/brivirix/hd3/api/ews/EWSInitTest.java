/*
 * Checks that once EWSInit.setup has run, the commons-logging factory hands the Exchange service
 * class a NoOpLog.
 */
package com.brivirix.hd3.api.ews;

import static org.junit.Assert.assertEquals;

import android.org.apache.commons.logging.LogFactory;
import android.org.apache.commons.logging.impl.NoOpLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import microsoft.exchange.webservices.data.core.ExchangeService;

@RunWith(RobolectricTestRunner.class)
public class EWSInitTest {
    @Test
    public void setupSilencesTheLibraryLogInAReleaseBuild() {
        // releaseAll drops cached logs, so the assertion sees a log created after setup and not
        // one cached by an earlier test.
        LogFactory.releaseAll(); // no log handed out yet, as at app start
        EWSInit.setup();
        assertEquals(NoOpLog.class, LogFactory.getLog(ExchangeService.class).getClass());
    }
}
