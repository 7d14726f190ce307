/*
 * Checked exception pairing an NFAL response code with an error code. Both are kept for callers
 * and joined into the message text, for example "WorkspaceClose/Unknown".
 */
package com.brivirix.hd3.domain.exception;

/** NFAL registration failed. */
public class NFALException extends Exception {
    private final NFALResponseCode responseCode;
    private final NFALErrorCode errorCode;

    public NFALException(NFALResponseCode responseCode, NFALErrorCode errorCode) {
        super(responseCode + "/" + errorCode);
        this.responseCode = responseCode;
        this.errorCode = errorCode;
    }

    public NFALResponseCode getResponseCode() {
        return responseCode;
    }

    public NFALErrorCode getErrorCode() {
        return errorCode;
    }
}
