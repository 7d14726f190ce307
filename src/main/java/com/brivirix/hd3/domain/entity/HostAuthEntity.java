/*
 * Server login of an account: the host, login id, auth scheme and SecureString secrets, plus
 * certificate and user-agent settings. EWSAccount looks one up by the owner's receive key, so a
 * delegate reuses its owner's login.
 */
package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.platform.cypher.SecureString;

/** Server login of an account (from AccountRepository / HostAuthRepository). */
public interface HostAuthEntity {
    long getId();

    /** Server host, nullable. */
    String getAddress();

    /** Bit 8 = trust all certificates. */
    int getFlags();

    boolean shouldTrustAllServerCerts();

    /** May be "DOMAIN\\user". */
    String getLoginId();

    /** Auth scheme; "Bearer" = OAuth. */
    String getType();

    boolean isOAuthType();

    SecureString getPassword();

    /** OAuth tokens; extra2 is the access token. */
    SecureString getExtra1();

    SecureString getExtra2();

    String getClientCertAlias();

    String getUserAgent();

    /** Used when the account e-mail is empty. */
    String getTempEmailAddress();
}
