/*
 * Response that refuses one task error code at construction. When the result carries code 65633,
 * it throws EWSResponseException with the result's exception and HTTP 401, so callers see it as an
 * unauthorized reply.
 */
package com.brivirix.hd3.api.ews.response;

import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

import java.net.HttpURLConnection;

public class EWSResponseGeneral extends EWSResponse {

	public EWSResponseGeneral(FileManager fileManager, NxConnectionResponseBase connResponse, EWSTaskResult result) throws EWSResponseException {
		super(fileManager, connResponse, result);
		if (result.getErrorCode() == 65633) {	
			throw new EWSResponseException(result.getException(), HttpURLConnection.HTTP_UNAUTHORIZED);
		}
		
	}
}
