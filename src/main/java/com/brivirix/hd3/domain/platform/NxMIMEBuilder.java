package com.brivirix.hd3.domain.platform;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

/** Builds an outgoing RFC 822 message. */
public interface NxMIMEBuilder {
    /** The finished message file. */
    IFile getMIMEFile();
}
