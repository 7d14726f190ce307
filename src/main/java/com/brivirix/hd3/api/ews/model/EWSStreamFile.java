/*
 * Adapts an IFile to the EWS library's StreamFile interface so library code can stream data to and
 * from that file. Each method delegates straight to the wrapped file.
 */
package com.brivirix.hd3.api.ews.model;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import microsoft.exchange.webservices.data.misc.StreamFile;

public class EWSStreamFile implements StreamFile {

    private final IFile file;

    public EWSStreamFile(IFile file) {
        this.file = file;
    }

    @Override
    public OutputStream createOutputStream() throws IOException {
        // Each call opens a new buffered stream, which the caller must close.
        return this.file.newBufferedOutputStream();
    }

    @Override
    public InputStream createInputStream() throws IOException {
        return this.file.newBufferedInputStream();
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
    public void delete() {
        file.delete();
    }
}
