package com.brivirix.hd3.domain.http;

public class NxStatusLine {
    private final int statusCode;
    private final String reasonPhrase;

    public NxStatusLine(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }
}
