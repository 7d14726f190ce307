/*
 * Receives callbacks around one request of a command: when the request is prepared, when it has
 * run and returned a raw connection response, and when the parsed common response is ready.
 */
package com.brivirix.hd3.api.base.protocol.command;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;

/**
 * Told about each request of a command. timeoutMillis is the disconnect timeout (-1 = none).
 */
public interface CommandNotifier {
    void onRequestPrepared(NxCommonRequest request, int timeoutMillis);

    /** response is null when the request failed. */
    void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeoutMillis);

    /**
     * Unlike the two earlier callbacks, this one gets no timeout, only the request and its parsed
     * response.
     */
    void onResponsePrepared(NxCommonRequest request, NxCommonResponse response);
}
