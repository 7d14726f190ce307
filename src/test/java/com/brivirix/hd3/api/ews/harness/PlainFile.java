/*
 * Implements SMIMEFile over a plain File with no encryption, so tests can hand the code under test
 * ordinary files and read them back. Each stream call opens a new buffered stream on the file, and
 * the caller must close it.
 */
package com.brivirix.hd3.api.ews.harness;

import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/** The caller's file, unencrypted. */
public final class PlainFile implements SMIMEFile {
    public final File file;

    public PlainFile(File file) {
        this.file = file;
    }

    @Override
    public BufferedInputStream newBufferedInputStream() throws IOException {
        return new BufferedInputStream(new FileInputStream(file));
    }

    @Override
    public BufferedOutputStream newBufferedOutputStream() throws IOException {
        // FileOutputStream opens without append, so writing replaces any earlier contents.
        return new BufferedOutputStream(new FileOutputStream(file));
    }

    @Override
    public boolean exists() {
        return file.exists();
    }

    @Override
    public long length() {
        return file.length();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }
}
