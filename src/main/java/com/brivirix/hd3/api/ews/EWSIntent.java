/*
 * Defines constants for EWS-related intents: integer codes for what triggered a request, and
 * action strings placed under the app's own package name so they stay distinct from other apps'
 * actions.
 */
package com.brivirix.hd3.api.ews;

import com.brivirix.hd3.domain.DomainConstsKt;

public class EWSIntent {
    /**
     * The codes have a gap: after 1 they jump to 10, so compare against these named constants
     * rather than assuming a contiguous range.
     */
    public static class From {
        public static final int UNKNOWN = 0;
        public static final int SYNC_ENGINE_SERVICE = 1;
        public static final int NOTIFICATION_CALLBACK = 10;
        public static final int JOB_SCHEDULER = 11;
        public static final int WAKE_UP_COMMAND = 12;
    }

    public static class Action {
        /**
         * Computed once when the class is initialised; for a package name p every action reads
         * p.intent.ews.action.NAME, for example p.intent.ews.action.SCHEDULE_START.
         */
        protected static final String FILTER_PREFIX = DomainConstsKt.getPackageName() + ".intent.ews.action";

        public static final String SCHEDULE_WAKE_UP = FILTER_PREFIX + ".SCHEDULE_WAKE_UP";
        public static final String SCHEDULE_SHUTDOWN = FILTER_PREFIX + ".SCHEDULE_SHUTDOWN";
        public static final String SCHEDULE_START = FILTER_PREFIX + ".SCHEDULE_START";
        public static final String SCHEDULE_STOP = FILTER_PREFIX + ".SCHEDULE_STOP";
    }
}
