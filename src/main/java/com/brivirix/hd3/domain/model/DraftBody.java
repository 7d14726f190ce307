/*
 * Plain holder whose public file field stays null until a caller assigns it.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.platform.cypher.file.IFile;

/** The RFC 822 file of a draft. */
public class DraftBody {
    public IFile rfc822File;
}
