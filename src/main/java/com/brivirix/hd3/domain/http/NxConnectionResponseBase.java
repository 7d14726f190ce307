/*
 * Immutable result of a connection: the HTTP status line and the response body stream, which may
 * be absent.
 */
package com.brivirix.hd3.domain.http;

import java.io.InputStream;

/** Result of a connection: status line and optional body. */
public class NxConnectionResponseBase {
    private final InputStream body;
    private final NxStatusLine statusLine;

    public NxConnectionResponseBase(InputStream body, NxStatusLine statusLine) {
        this.body = body;
        this.statusLine = statusLine;
    }

    public InputStream getBody() {
        return body;
    }

    public NxStatusLine getStatusLine() {
        return statusLine;
    }
}
