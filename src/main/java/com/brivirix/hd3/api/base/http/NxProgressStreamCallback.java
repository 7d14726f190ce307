/*
 * Implemented by users of NxProgressOutputStream; process receives the byte count of each write.
 */
package com.brivirix.hd3.api.base.http;

import java.io.IOException;

/**
 * Progress of a stream: begin once, process per written chunk (throw to abort), end when done.
 */
public interface NxProgressStreamCallback {
    void begin();

    void process(int bufferSize) throws IOException;

    void end();
}
