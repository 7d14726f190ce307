/*
 * Base EWS request that keeps the EWSClient and passes the task name to NxCommonRequest. Its
 * getters for sync state, command and task all return null, and subclasses override the ones they
 * carry.
 */
package com.brivirix.hd3.api.ews.request;

import com.brivirix.hd3.api.ews.client.EWSClient;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.domain.http.NxCommonRequest;

public class EWSRequest extends NxCommonRequest implements EWSRequestParam{

	protected EWSClient mClient;
	
	public EWSRequest(EWSClient client, String taskName) {
		super(taskName);
		mClient = client;
	}

	@Override
	public String getSyncState() {
		return null;
	}

	@Override
	public EWSCommandBase.EWSCommand getCommand() {
		return null;
	}

	@Override
	public EWSTask getTask() {
		return null;
	}
}
