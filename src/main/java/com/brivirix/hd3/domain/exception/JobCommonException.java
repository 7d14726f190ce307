/*
 * Checked failure of a job; the status getter returns a fixed generic code unless a subclass
 * overrides it.
 */
package com.brivirix.hd3.domain.exception;

/** A job failed; subclasses carry the status code. */
public class JobCommonException extends Exception {
    public JobCommonException(String message, Throwable cause) {
        super(message, cause);
    }

    /** 65632 = generic failure. */
    public int getStatusCode() {
        return 65632;
    }
}
