/*
 * Response that pairs the connection response and file manager handled by NxCommonResponse with
 * the EWSTaskResult produced by the task. The result is returned unchanged through getResult.
 */
package com.brivirix.hd3.api.ews.response;

import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

public class EWSResponse extends NxCommonResponse {
 
	final EWSTaskResult result;
	
	public EWSResponse(FileManager fileManager, NxConnectionResponseBase connResponse, EWSTaskResult result) {
		super(fileManager, connResponse);
		this.result = result;
	}

	public EWSTaskResult getResult() {
		return result;
	}
}
