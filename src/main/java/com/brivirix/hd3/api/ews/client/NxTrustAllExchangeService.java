/*
 * Configures an EWS service whose HTTP client accepts any server certificate and any host name.
 * The connection registry maps plain HTTP to the standard socket factory. It maps HTTPS to the EWS
 * SSL factory, built with an accept-all trust manager and a no-op host-name verifier.
 */
package com.brivirix.hd3.api.ews.client;

import android.org.apache.http.config.Registry;
import android.org.apache.http.config.RegistryBuilder;
import android.org.apache.http.conn.socket.ConnectionSocketFactory;
import android.org.apache.http.conn.socket.PlainConnectionSocketFactory;
import android.org.apache.http.conn.ssl.NoopHostnameVerifier;

import java.security.GeneralSecurityException;

import microsoft.exchange.webservices.data.core.EwsSSLProtocolSocketFactory;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

/**
 * An exchange service that trusts every server certificate and host name.
 */
public class NxTrustAllExchangeService extends NxExchangeService {

    public NxTrustAllExchangeService(ExchangeVersion requestedServerVersion) {
        super(true, requestedServerVersion);
        // Runs after the superclass constructor has finished, so this subclass's state is in place
        // when initialize executes.
        initialize();
    }

    @Override
    protected Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry() {
        RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.create();
        builder.register("http", PlainConnectionSocketFactory.INSTANCE);
        try {
            // The trust manager is the nested class of the client-certificate service. If building
            // the factory throws, the error is printed and the registry is built with only the
            // http entry.
            builder.register("https", EwsSSLProtocolSocketFactory.build(
                    new NxClientCertificateExchangeService.AcceptAllTrustManager(), NoopHostnameVerifier.INSTANCE));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return builder.build();
    }
}
