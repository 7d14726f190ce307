/*
 * Wraps a stream so that each write reports its byte count to the callback. The mBegun and mClosed
 * flags make begin and end fire at most once each.
 */
package com.brivirix.hd3.api.base.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes through and reports them to the callback: begin() before the first write,
 * process(n) after each write of n bytes, end() on close.
 */
public class NxProgressOutputStream extends FilterOutputStream {
    private final NxProgressStreamCallback mCallback;
    private boolean mBegun;
    private boolean mClosed;

    public NxProgressOutputStream(OutputStream out, NxProgressStreamCallback callback) {
        super(out);
        mCallback = callback;
    }

    private void begin() {
        if (!mBegun) {
            mBegun = true;
            mCallback.begin();
        }
    }

    @Override
    public void write(int b) throws IOException {
        begin();
        out.write(b);
        // process runs after the byte is written, so an IOException thrown by the callback stops
        // later writes but not this one.
        mCallback.process(1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        begin();
        out.write(b, off, len);
        // FilterOutputStream's own array write would call write(int) once per byte. This override
        // forwards the whole chunk in one call and reports len once.
        mCallback.process(len);
    }

    @Override
    public void close() throws IOException {
        if (mClosed) {
            return;
        }
        // The flag is set before closing, so a second close neither closes the stream again nor
        // calls end again. end runs even when closing the wrapped stream throws.
        mClosed = true;
        try {
            super.close();
        } finally {
            mCallback.end();
        }
    }
}
