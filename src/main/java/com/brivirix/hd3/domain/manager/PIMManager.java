package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;

public interface PIMManager {
    PIMOperations createNineCalendarOperation(AccountEntity account);
}
