/*
 * Looks up a client private key and its certificate chain under the same alias.
 */
package com.brivirix.hd3.domain.repository;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** Client certificates and keys (handed to NxKeyManagerBuilder). */
public interface CertificateKeyRepository {
    PrivateKey getPrivateKey(String alias);

    X509Certificate[] getCertificateChain(String alias);
}
