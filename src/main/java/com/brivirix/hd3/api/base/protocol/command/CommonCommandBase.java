/*
 * Gives protocol commands a shared request/response pair and a one-shot completion latch. The
 * thread running a command fills mResponse and calls completed(), while any number of callers
 * block in getResponse() on the object's own monitor until then. The static notifier lets a
 * command that has no listener still report request events to something that does nothing.
 */
package com.brivirix.hd3.api.base.protocol.command;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

/**
 * Base of a protocol command: holds its request and response and tracks completion.
 */
public abstract class CommonCommandBase {

    /** Notifier that ignores every event. */
    protected static CommandNotifier sBasicCommandNotifier = new CommandNotifier() {
        @Override
        public void onRequestPrepared(NxCommonRequest request, int timeoutMillis) {
        }

        @Override
        public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeoutMillis) {
        }

        @Override
        public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
        }
    };

    protected NxCommonRequest mRequest;
    protected NxCommonResponse mResponse;
    /**
     * Set only by completed() and never cleared, so after the first completion every getResponse()
     * call returns at once.
     */
    private boolean mCompleted;

    public NxCommonRequest getRequest() {
        return mRequest;
    }

    /**
     * Waits until the command has completed, then returns its response (may be null).
     */
    public NxCommonResponse getResponse() throws InterruptedException {
        synchronized (this) {
            // A loop rather than one wait() keeps a spurious wakeup from returning before
            // completed() has run.
            while (!mCompleted) {
                wait();
            }
        }
        return mResponse;
    }

    /** Whether the request was stopped (aborted). */
    protected boolean isAborted() {
        // Read once into a local so the null check and isStop() see the same request even if
        // mRequest is reassigned meanwhile.
        NxCommonRequest request = mRequest;
        return request != null && request.isStop();
    }

    /** Marks the command done and wakes the threads waiting in getResponse(). */
    protected void completed() {
        // The flag is set under the same lock that getResponse() waits on, so a caller can't check
        // the flag and then miss this notifyAll().
        synchronized (this) {
            mCompleted = true;
            notifyAll();
        }
    }

    /** Hooks run before and after the command's request. */
    public interface CommandHelper {
        void preProcess() throws Exception;

        void postProcess() throws Exception;
    }
}
