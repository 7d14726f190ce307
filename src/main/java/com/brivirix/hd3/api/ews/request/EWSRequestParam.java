/*
 * Read-only view of a request: the command to run, its task and a sync state string.
 */
package com.brivirix.hd3.api.ews.request;

import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.task.EWSTask;

public interface EWSRequestParam {
	EWSCommandBase.EWSCommand getCommand();
	EWSTask getTask();
	String getSyncState();
}
