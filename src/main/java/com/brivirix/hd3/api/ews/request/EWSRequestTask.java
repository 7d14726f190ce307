/*
 * Package-private base for requests built around a task. It always names the request "EWS" and
 * returns the stored task.
 */
package com.brivirix.hd3.api.ews.request;

import com.brivirix.hd3.api.ews.client.EWSClient;
import com.brivirix.hd3.api.ews.task.EWSTask;

abstract class EWSRequestTask extends EWSRequest {
	protected final EWSTask mTask;
	
	public EWSRequestTask(EWSClient client, EWSTask task) {
		super(client, "EWS");
		mTask = task;
	}

	@Override
	public EWSTask getTask() {
		return mTask;
	}
}
