/*
 * Runnable base for work against an ExchangeService. Callers set the context and service through
 * the setters before run, and run passes both to execute.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import microsoft.exchange.webservices.data.core.ExchangeService;

public abstract class AbstractEWSThread implements Runnable{
	private Context context;
	private ExchangeService service;

	public void setContext(Context context) {
		this.context = context;
	}
	
	public Context getContext() {
		return this.context;
	}

	public void setExchangeService(ExchangeService service) {
		this.service = service;
	}
	
	public ExchangeService getExchangeService() {
		return this.service;
	}
	
	public abstract void execute(Context context, ExchangeService service);
	
	@Override
	public void run() {
		// Thread.interrupted also clears the flag, so an interrupted run returns without doing any
		// work and leaves the flag unset.
		if (Thread.interrupted())
			return;
		execute(getContext(), getExchangeService());
	}
}
