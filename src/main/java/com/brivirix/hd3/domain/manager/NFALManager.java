/*
 * Registers a delegate EWSAccount with NFAL and returns the token result. On failure it throws an
 * NFALException that carries response and error codes.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.exception.NFALException;
import com.brivirix.hd3.domain.model.EWSAccount;
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult;

public interface NFALManager {
    /** Registers the delegate account (EWSAccount.toBuild()). */
    NFALTokenResult registerNFAL(EWSAccount account) throws NFALException;
}
