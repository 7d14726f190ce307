/*
 * Error codes paired with a response code inside NFALException.
 */
package com.brivirix.hd3.domain.exception;

/** Error codes of an NFAL registration. */
public enum NFALErrorCode {
    ErrorWorkspaceExpired, Unknown
}
