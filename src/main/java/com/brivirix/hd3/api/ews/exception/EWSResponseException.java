/*
 * Checked exception for EWS response failures that can carry an integer status code.
 */
package com.brivirix.hd3.api.ews.exception;

public class EWSResponseException extends Exception {
    public static final long serialVersionUID = -1L;
    /**
     * Stays 0 for the constructors that take no code argument, so getStatusCode then returns 0.
     */
    private int mStatusCode = 0;

    public EWSResponseException(Throwable cause) {
        super(cause);
    }

    public EWSResponseException(Throwable cause, int code) {
        super(cause);
        mStatusCode = code;
    }

    public EWSResponseException(String message) {
        super(message);
    }

    public EWSResponseException(String message, int code) {
        super(message);
        mStatusCode = code;
    }

    public EWSResponseException(String message, Throwable cause) {
        super(message, cause);
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
