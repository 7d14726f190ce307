/*
 * Checks that an account can log in to an Exchange Web Service endpoint and reports the outcome in
 * a Bundle. validate first rejects an account that is missing or has no stored id. It then takes
 * the user agent and client certificate alias from the receive host-auth record and runs an
 * EWSJobServiceLogin. A login that succeeds is still rejected when its Exchange build number is
 * not supported. The final code goes through convertToMessagingException from the base class, and
 * the error phrase and build number are always written, as empty strings when unknown.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSUtils;
import com.brivirix.hd3.api.ews.job.EWSJobServiceLogin;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.AccountRepository;

public class EWSValidate extends EWSOperations {
    final static String TAG = "EwsValidate";

    /**
     * Repository taken from the DomainFactory at construction and used to fetch or create the
     * account's receive host-auth record.
     */
    private AccountRepository accountRepository;

    public EWSValidate(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, account, commandAlarm, factory);
        accountRepository = factory.getAccountRepository();
    }

    public Bundle validate(final String serviceUrl, boolean trustAllCertificates) {
        final Bundle result = new Bundle();

        // An id of -1 marks an account that has not been stored yet. The result then holds only
        // the error code key, with none of the phrase or build number keys.
        if (mAccount == null || mAccount.getId() == -1L) {
            // We can't check an account that does not exist
            LogTimber.tag(TAG).w("validate(%s) : account not ready", serviceUrl);
            result.putInt("nx_error_code", 61);
            return result;
        }

        HostAuthEntity hostAuth = accountRepository.getOrCreateHostAuthRecv(mAccount);
        String userAgent = null;
        String clientAlias = null;

        if (hostAuth != null) {
            userAgent = hostAuth.getUserAgent();
            clientAlias = hostAuth.getClientCertAlias();
        }

        // When the account has no email address yet, the temporary address kept on the host-auth
        // record is used for the login.
        String emailAddress = mAccount.getEmailAddress();
        if (TextUtils.isEmpty(emailAddress)) {
            emailAddress = hostAuth.getTempEmailAddress();
        }

        LogTimber.tag(TAG).d("validate(%s) : %s, %b, %s, %s", serviceUrl, emailAddress, trustAllCertificates, userAgent, clientAlias);

        // Default code kept when the login job throws, so a JobCommonException still yields a
        // failure result rather than a zero code.
        int loginErrorCode = 65632;

        EWSJobServiceLogin loginJob = new EWSJobServiceLogin(mContext, this, mDomainFactory, emailAddress, serviceUrl, trustAllCertificates, userAgent, clientAlias);
        String errorDetails = null;
        String exchangeBuildNumber = null;

        try {
            loginErrorCode = loginJob.run(mAccount, getProperties());
            errorDetails = loginJob.getErrorDetails();
            exchangeBuildNumber = loginJob.getExchangeBuildNumber();
        } catch (JobCommonException ex) {
            LogTimber.tag(TAG).wtf(ex, "exception occurred.\n");
            // Only the cause's message is reported, so an exception without a cause leaves the
            // phrase empty.
            errorDetails = ex.getCause() == null ? null : ex.getCause().getMessage();
            ex.printStackTrace();
        }

        // A zero code means the login succeeded, and only then is the build number checked. A
        // server that accepts the login but reports an unsupported build still fails validation.
        if (loginErrorCode == 0) {
            if (!EWSUtils.isSupportedExchangeBuildNumber(exchangeBuildNumber)) {
                loginErrorCode = 65636;
                errorDetails = "ReWork does not support earlier than Exchange Server 2010 SP1 when connecting to Exchange Web Service.";
            }
        } else {
            LogTimber.tag(TAG).w("failed to ews login. caused by: %s", loginJob.getErrorDetails());
        }

        // Writes the code into the result bundle before the phrase and build number entries are
        // added.
        convertToMessagingException(result, loginErrorCode);
        result.putString("nx_error_phrase", errorDetails == null ? "" : errorDetails);
        result.putString("validate_bundle_exchange_build_number", exchangeBuildNumber == null ? "" : exchangeBuildNumber);

        return result;
    }
}
