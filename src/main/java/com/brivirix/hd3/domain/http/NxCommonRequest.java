/*
 * Handle for a running request that another thread can flag to stop.
 */
package com.brivirix.hd3.domain.http;

/** A request that another thread may abort while it runs. */
public class NxCommonRequest {
    /**
     * Volatile, so a stop set by abort on one thread is seen by the thread that runs the request.
     */
    private volatile boolean stop;

    public NxCommonRequest(String taskName) {
    }

    public void abort() {
        stop = true;
    }

    public boolean isStop() {
        return stop;
    }
}
