/*
 * Chooses which commons-logging implementation the bundled EWS client uses: SimpleLog in debug
 * builds, which prints messages, and NoOpLog otherwise, which discards them.
 */
package com.brivirix.hd3.api.ews;

import android.org.apache.commons.logging.LogFactory;
import android.org.apache.commons.logging.impl.NoOpLog;
import android.org.apache.commons.logging.impl.SimpleLog;

import so.rework.app.desktop.BuildConfig;

public class EWSInit {
    public static void setup() {
        if (BuildConfig.DEBUG) {
            LogFactory.getFactory().setAttribute("android.org.apache.commons.logging.Log",
                    SimpleLog.class.getName());
        } else {
            LogFactory.getFactory().setAttribute("android.org.apache.commons.logging.Log",
                    NoOpLog.class.getName());
        }

        // Asks the factory for a log after the attribute is set, so it is built with the chosen
        // implementation; the returned instance is not kept.
        LogFactory.getLog(EWSInit.class.getSimpleName());
    }
}
