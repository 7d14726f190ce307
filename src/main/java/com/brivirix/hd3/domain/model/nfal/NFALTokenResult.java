/*
 * Interface that exposes a token result only as its string value.
 */
package com.brivirix.hd3.domain.model.nfal;

public interface NFALTokenResult {
    String getValue();
}
