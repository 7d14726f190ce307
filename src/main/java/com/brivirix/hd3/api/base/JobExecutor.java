/*
 * Contract for one job: it runs with the account and the auth properties and returns a status
 * code, or throws JobCommonException.
 */
package com.brivirix.hd3.api.base;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;

import java.util.Properties;

/**
 * A job that runs one protocol command for an account and returns its status code.
 */
public interface JobExecutor {
    int run(AccountEntity account, Properties prop) throws JobCommonException;
}
