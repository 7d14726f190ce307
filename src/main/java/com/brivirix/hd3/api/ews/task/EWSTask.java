/*
 * Base for EWS operations: holds the Android context and domain factory given at construction, and
 * an ExchangeService supplied later through its setter; subclasses implement run and report
 * through getResult.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;

import microsoft.exchange.webservices.data.core.ExchangeService;

public abstract class EWSTask {
    protected final Context context;
    protected final DomainFactory factory;
    /**
     * Not final and null until setExchangeService is called, so it must be set before run.
     */
    protected ExchangeService service;
    public EWSTask(final Context context, DomainFactory factory) {
        this.context = context;
        this.factory = factory;
    }

    public void setExchangeService(ExchangeService service) {
        this.service = service;
    }

    public ExchangeService getExchangeService() {
        return service;
    }

    public abstract void run();
    public abstract EWSTaskResult getResult();
}
