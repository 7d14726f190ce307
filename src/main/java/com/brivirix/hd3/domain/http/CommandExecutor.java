/*
 * Runs an NxCommonRequest with a timeout, can abort it from another thread, and reports any
 * redirect location.
 */
package com.brivirix.hd3.domain.http;

/** Runs requests (EWSClient). */
public interface CommandExecutor {
    NxConnectionResponseBase execute(NxCommonRequest request, int timeoutMillis, NxHttpParams optionalParams);

    void abort(NxCommonRequest request);

    String getRedirectLocation();
}
