/*
 * Request that pairs a task, held by EWSRequestTask, with an EWS command. getCommand returns the
 * command given at construction, and getTask returns the inherited task field.
 */
package com.brivirix.hd3.api.ews.request;

import com.brivirix.hd3.api.ews.client.EWSClient;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.task.EWSTask;

public class EWSRequestGeneral extends EWSRequestTask {
	private final EWSCommandBase.EWSCommand mCommand;
	
	public EWSRequestGeneral(EWSClient client, EWSTask task, EWSCommandBase.EWSCommand command) {
		super(client, task);
		mCommand = command;
	}

	@Override
	public EWSCommandBase.EWSCommand getCommand() {
		return mCommand;
	}

	@Override
	public EWSTask getTask() {
		return mTask;
	}
}
