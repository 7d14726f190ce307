/*
 * Supplies an account's Veritas compliance handle and reports whether in-app encryption is
 * required.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.nfm.NFMVeritas;

public interface ComplianceManager {
    NFMVeritas getVeritas(AccountEntity account);

    boolean needInAppEncryption();
}
