/*
 * Sealed hierarchy of token kinds with the single object OAuth.
 */
package com.brivirix.hd3.domain.oauth

/** Kind of token to refresh (NetworkManager.getTokenUpdate). */
sealed class TokenData {
    object OAuth : TokenData()
}
