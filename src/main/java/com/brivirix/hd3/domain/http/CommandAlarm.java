/*
 * Watchdog contract for requests that are running. A timeout is armed for a request with the
 * current time and cleared once the request ends, and the urgency flag reports a forced stop.
 * NoAlarm is the do-nothing variant that never stops anything.
 */
package com.brivirix.hd3.domain.http;

/** Watchdog that aborts a request still running after its timeout. */
public interface CommandAlarm {
    void setAlarm(long nowMillis, NxCommonRequest request, long timeoutMillis);

    void clearAlarm(NxCommonRequest request);

    boolean isUrgencyStop();

    /** An alarm that never fires. */
    class NoAlarm implements CommandAlarm {
        @Override
        public void setAlarm(long nowMillis, NxCommonRequest request, long timeoutMillis) {
        }

        @Override
        public void clearAlarm(NxCommonRequest request) {
        }

        @Override
        public boolean isUrgencyStop() {
            return false;
        }
    }
}
