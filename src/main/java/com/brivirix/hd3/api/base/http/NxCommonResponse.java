/*
 * Copies the body and the status line from a connection response; a null connection response gives
 * a response with both set to null.
 */
package com.brivirix.hd3.api.base.http;

import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

/**
 * A command's response: carries the body and status line of the connection response.
 */
public class NxCommonResponse extends NxConnectionResponseBase {

    public NxCommonResponse(FileManager fileManager, NxConnectionResponseBase connResponse) {
        super(connResponse == null ? null : connResponse.getBody(),
                connResponse == null ? null : connResponse.getStatusLine());
    }
}
