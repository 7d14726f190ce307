package com.brivirix.hd3.domain.platform.cypher.file;

/** File holding an S/MIME message. */
public interface SMIMEFile extends IFile {
}
