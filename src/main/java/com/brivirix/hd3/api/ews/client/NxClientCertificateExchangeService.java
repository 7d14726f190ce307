/*
 * Sets up an EWS service whose HTTPS connections present a client certificate. The constructor
 * checks the certificate data, stores it with the trust flag, and then calls initialize(), which
 * builds the connection registry through createConnectionSocketFactoryRegistry. The registry maps
 * only the "https" scheme, to a socket factory made from the certificate data's key manager. The
 * getters give callers the stored certificate data, its alias and the trust flag.
 */
package com.brivirix.hd3.api.ews.client;

import android.org.apache.http.config.Registry;
import android.org.apache.http.config.RegistryBuilder;
import android.org.apache.http.conn.socket.ConnectionSocketFactory;
import android.org.apache.http.conn.ssl.NoopHostnameVerifier;
import android.org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import com.brivirix.hd3.api.ews.model.EWSClientCertData;
import com.brivirix.hd3.domain.debug.NPDebug;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import microsoft.exchange.webservices.data.core.EwsSSLProtocolSocketFactory;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

public class NxClientCertificateExchangeService extends NxExchangeService {
    private final EWSClientCertData certData;
    private final boolean useTrustAll;

    /**
     * Both the key manager and the alias must be present; otherwise construction fails before any
     * field is stored.
     */
    public NxClientCertificateExchangeService(ExchangeVersion requestedServerVersion, EWSClientCertData certData, boolean useTrustAll) {
        super(true, requestedServerVersion);

        if (certData.getKeyManager() == null) {
            throw NPDebug.shouldNotBeHere();
        }

        if (certData.getAlias() == null) {
            throw NPDebug.shouldNotBeHere();
        }

        this.certData = certData;
        this.useTrustAll = useTrustAll;

        // Runs only after certData and useTrustAll are assigned, because the registry built during
        // initialization reads both fields.
        initialize();
    }

    /**
     * Registers the single scheme "https" with a factory built from the certificate's key manager,
     * a trust manager and a hostname verifier. When useTrustAll is false the trust manager stays
     * null and the browser-compatible hostname verifier is used.
     */
    protected Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry() {
        RegistryBuilder<ConnectionSocketFactory> builder = RegistryBuilder.create();
        Registry<ConnectionSocketFactory> registry = null;
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        try {

            TrustManager trustManager = null;

            if (useTrustAll) {
                trustManager = new AcceptAllTrustManager();
                hostnameVerifier = NoopHostnameVerifier.INSTANCE;
            }

            registry = builder.register("https", EwsSSLProtocolSocketFactory.build(certData.getKeyManager(), trustManager, hostnameVerifier)).build();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        return registry;
    }

    public boolean isUseTrustAll() {
        return useTrustAll;
    }

    public EWSClientCertData getClientCertData() {
        return certData;
    }

    public String getClientAlias() {
        return certData.getAlias();
    }

    public static class AcceptAllTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
