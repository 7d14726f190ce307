/*
 * Response codes that NFALException reports together with an NFALErrorCode.
 */
package com.brivirix.hd3.domain.exception;

/** Response codes of an NFAL registration. */
public enum NFALResponseCode {
    AlreadyRegisterAccount, WorkspaceClose, Error
}
