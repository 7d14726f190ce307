/*
 * Keeps one NxExchangeService per key in a static map shared by every manager instance, so all
 * clients in the process that use the same account or mailbox key share a service. getOrCreate
 * builds a service on a miss and rebuilds it when the requested version, trust-all flag or client
 * certificate alias no longer match the cached one. replace lets EWSClient install a clone for a
 * version detected at login.
 */
package com.brivirix.hd3.api.ews.client;

import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.keymanager.NxKeyManagerBuilder;
import com.brivirix.hd3.api.ews.EWSUtils;
import com.brivirix.hd3.api.ews.model.EWSClientCertData;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;

import java.security.cert.CertificateException;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

/**
 * EWSServiceManager is cache object to use a exchange service. each service is only one instance
 * about same id. Mailbox ids start with 'M' and account ids start with 'A'.
 */
public class EWSServiceManager {

    /**
     * Static, so clear() empties the cache for every manager.
     */
    private static ConcurrentHashMap<String, NxExchangeService> sCache = new ConcurrentHashMap<>();
    private final CertificateKeyRepository certificateKeyRepository;

    public EWSServiceManager(CertificateKeyRepository certificateKeyRepository) {
        this.certificateKeyRepository = certificateKeyRepository;
    }

    public boolean contains(String id) {
        return sCache.containsKey(id);
    }

    /**
     * An existing entry is kept: a second put for the same id is ignored.
     */
    public void put(String id, NxExchangeService service) {
        NxExchangeService ews = sCache.get(id);
        if (ews == null) {
            sCache.put(id, service);
        }
    }

    /**
     * Certificate data is built on every call, even on a cache hit, because its alias is part of
     * the comparison. A cached service with no requested version is returned without checks. A
     * service swapped in after login detection is rebuilt here whenever the build-number version
     * differs from it.
     */
    public NxExchangeService getOrCreate(String id, boolean requestIsTrustAll, String requestClientAlias, String serverBuildNumber) throws CertificateException {
        NxExchangeService service;
        // server version
        ExchangeVersion requiredVersion = getExchangeVersion(serverBuildNumber);
        EWSClientCertData certData = new EWSClientCertData(NxKeyManagerBuilder.create(certificateKeyRepository, requestClientAlias), requestClientAlias);

        // load exchange service
        service = sCache.get(id);

        if (service == null) {
            // create server instance.
            service = ExchangeServiceFactory.createService(requiredVersion, requestIsTrustAll, certData);
            sCache.put(id, service);
        } else {

            // check changed item.
            ExchangeVersion version = service.getRequestedServerVersion();
            boolean isTrustAll = ExchangeServiceFactory.isUseTrustAll(service);
            // clientAlias 새로 요청된 값과 서비스 중인 값을 비교해야 한다.
            String clientAlias = ExchangeServiceFactory.getClientAlias(service);

            if (version == null) {
                return service;
            }

            if (version != requiredVersion || isTrustAll != requestIsTrustAll || !TextUtils.equals(certData.getAlias(), clientAlias)) {
                LogTimber.tag("EWS").v("supported server version changed. %s -> %s", version.toString(), requiredVersion.toString());

                // make a new instance.
                service = ExchangeServiceFactory.createService(requiredVersion, requestIsTrustAll, certData);

                // replace it
                replace(id, service);
            }
        }

        return service;
    }

    public void clear() {
        sCache.clear();
    }

    public void replace(String id, NxExchangeService service) {
        sCache.remove(id);
        sCache.put(id, service);
    }

    /**
     * Missing, unparsable or unsupported build numbers, such as 8.0.x, fall back to
     * Exchange2010_SP2.
     */
    private ExchangeVersion getExchangeVersion(String serverBuildNumber) {
        ExchangeVersion ver = EWSUtils.getExchangeVersion(serverBuildNumber);
        if (ver == null) {
            ver = ExchangeVersion.Exchange2010_SP2;
        }

        return ver;
    }
}
