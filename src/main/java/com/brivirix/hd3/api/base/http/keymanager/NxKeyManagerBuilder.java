/*
 * create reads the key and the chain from the repository once. It wraps them in a single
 * X509KeyManager that offers only that alias on the client side and no alias on the server side.
 * Returning null instead of a manager signals that there is no usable client certificate for the
 * alias.
 */
package com.brivirix.hd3.api.base.http.keymanager;

import android.text.TextUtils;

import com.brivirix.hd3.domain.repository.CertificateKeyRepository;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Key managers that present the client certificate stored under one alias. The key is used as
 * the repository gives it, so keys that cannot be exported (e.g. hardware backed) work too.
 */
public final class NxKeyManagerBuilder {
    private NxKeyManagerBuilder() {
    }

    /** Null when alias is empty or no key or chain is stored under it. */
    public static KeyManager[] create(CertificateKeyRepository repository, String alias) throws CertificateException {
        if (TextUtils.isEmpty(alias)) {
            return null;
        }
        final PrivateKey key = repository.getPrivateKey(alias);
        final X509Certificate[] chain = repository.getCertificateChain(alias);
        if (key == null || chain == null || chain.length == 0) {
            return null;
        }
        // The key and the chain are captured when the manager is created, so later changes in the
        // repository do not reach this manager.
        return new KeyManager[]{new X509KeyManager() {
            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return new String[]{alias};
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                // The key types and the issuer list the server sends are ignored; the one alias is
                // offered whatever the server asks for.
                return alias;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                // The server-side methods return null, so this manager cannot supply a key when
                // acting as a TLS server.
                return null;
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String name) {
                // Any name other than the alias gets null, as does the key lookup below.
                return alias.equals(name) ? chain : null;
            }

            @Override
            public PrivateKey getPrivateKey(String name) {
                return alias.equals(name) ? key : null;
            }
        }};
    }
}
