/*
 * Picks the NxExchangeService subclass from the trust-all flag and client certificate data, and
 * reads those settings back from an existing instance so EWSServiceManager can detect changes and
 * EWSUtils can clone with the same setup.
 */
package com.brivirix.hd3.api.ews.client;

import com.brivirix.hd3.api.ews.model.EWSClientCertData;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;

public class ExchangeServiceFactory {
    public static NxExchangeService createService(
            ExchangeVersion requestedServerVersion,
            boolean isUseTrustAll,
            EWSClientCertData certData) {
        // Valid certificate data always selects the client certificate service, with trust-all
        // passed along as a flag; without it, trust-all selects NxTrustAllExchangeService and the
        // plain service is the remaining case.
        if (isUseTrustAll) {
            if (certData.isValid()) {
                return new NxClientCertificateExchangeService(requestedServerVersion, certData, true);
            } else {
                return new NxTrustAllExchangeService(requestedServerVersion);
            }
        } else if (certData.isValid()) {
            return new NxClientCertificateExchangeService(requestedServerVersion, certData, false);
        } else {
            return new NxExchangeService(false, requestedServerVersion);
        }
    }

    /**
     * Reproduces the source's subclass for a new version, reusing its certificate data and
     * trust-all flag; any other type, including a plain ExchangeService, becomes a plain
     * NxExchangeService.
     */
    public static NxExchangeService createService(ExchangeService service, ExchangeVersion version) {
        if (service instanceof NxTrustAllExchangeService) {
            return new NxTrustAllExchangeService(version);
        } else if (service instanceof NxClientCertificateExchangeService) {
            final NxClientCertificateExchangeService clientCertService = (NxClientCertificateExchangeService) service;
            return new NxClientCertificateExchangeService(version,
                    clientCertService.getClientCertData(),
                    clientCertService.isUseTrustAll());
        } else {
            return new NxExchangeService(false, version);
        }
    }

    public static boolean isUseTrustAll(ExchangeService exchangeService) {
        if (exchangeService instanceof NxTrustAllExchangeService) {
            return true;
        }

        if (exchangeService instanceof NxClientCertificateExchangeService) {
            NxClientCertificateExchangeService clientCertService = (NxClientCertificateExchangeService) exchangeService;
            return clientCertService.isUseTrustAll();
        }
        return false;
    }

    /**
     * Returns null for services without a client certificate, which TextUtils.equals in
     * getOrCreate treats as equal to a null requested alias.
     */
    public static String getClientAlias(NxExchangeService exchangeService) {
        if (exchangeService instanceof NxClientCertificateExchangeService) {
            return ((NxClientCertificateExchangeService) exchangeService).getClientAlias();
        }
        return null;
    }

}
