/*
 * File abstraction with buffered read and write streams plus exists, length and delete; opening a
 * stream may throw IOException.
 */
package com.brivirix.hd3.domain.platform.cypher.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;

/** A (possibly encrypted) file of the app core. */
public interface IFile {
    BufferedInputStream newBufferedInputStream() throws IOException;

    BufferedOutputStream newBufferedOutputStream() throws IOException;

    boolean exists();

    long length();

    boolean delete();
}
