/*
 * Immutable HTTP status code of a response.
 */
package com.brivirix.hd3.domain.http;

public class NxStatusLine {
    private final int statusCode;

    public NxStatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
