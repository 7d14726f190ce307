/*
 * Reports connectivity and refreshes OAuth tokens. Given the stored extra1 and extra2 secrets and
 * their owners, it returns a new pair, or null when nothing changed; a refresh can also be forced.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.oauth.TokenData;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

import kotlin.Pair;

public interface NetworkManager {
    boolean getNetworkConnected();

    /** Refreshed (extra1, extra2 = access token), or null when unchanged. */
    Pair<SecureString, SecureString> getTokenUpdate(SecureString authExtra1, SecureString authExtra2, long hostAuthId,
                                                    long accountId, String userName, TokenData tokenType,
                                                    boolean forceRefresh);
}
