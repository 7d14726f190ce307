/*
 * Thin subclass of the EWS library's ExchangeService that passes the initialize flag and requested
 * server version straight to the superclass, and overrides setCustomUserAgent only to delegate to
 * it.
 */
package com.brivirix.hd3.api.ews.client;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

public class NxExchangeService extends ExchangeService {
    public NxExchangeService(boolean initialize, ExchangeVersion requestedServerVersion) {
        super(initialize, requestedServerVersion);
    }

    @Override
    public void setCustomUserAgent(String userAgent) {
        super.setCustomUserAgent(userAgent);
    }
}
