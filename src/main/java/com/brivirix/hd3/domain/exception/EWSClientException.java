/*
 * Checked exception for a failed EWS client setup; it wraps the cause and carries a status code
 * for callers to report.
 */
package com.brivirix.hd3.domain.exception;

/** The EWS client could not be set up (e.g. 65689 certificate error). */
public class EWSClientException extends Exception {
    private final int statusCode;

    public EWSClientException(Throwable cause, int statusCode) {
        super(cause);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
