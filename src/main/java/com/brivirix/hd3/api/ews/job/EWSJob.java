/*
 * Drives one Exchange Web Services job: run builds the command through makeupEWSCommand, and
 * runInternal sends it with the job's notifier and turns the response into an integer status
 * through the subclass's handleResponse. If sending or handling fails, runInternal rebuilds the
 * command once through prepareCommand and tries again, first asking for a forced token refresh on
 * an HTTP 401 for OAuth accounts. Every failure that escapes reaches the caller as an
 * EWSCommonException. The constructor pulls the managers and repositories from the DomainFactory
 * so subclasses can use them directly.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.Nullable;

public abstract class EWSJob implements JobExecutor {

    private static final String TAG = EWSJob.class.getSimpleName();

    protected final Context mContext;
    protected final DomainFactory mDomainFactory;
    /**
     * Passed to every sendCommand call, for both the first send and the retry.
     */
    protected CommandNotifier mNotifier;
    private boolean mCancelByUser;
    /**
     * Starts true, so by default any failure in the first attempt leads to one retry;
     * setTrySyncAtException turns this off.
     */
    private boolean mRetry;
    /**
     * Set just before the retry's command is built, so it stays true even if the retry itself
     * fails.
     */
    private boolean mRetried;

    protected final FileManager mFileManager;
    protected final AccountRepository mAccountRepository;
    protected final ComplianceManager mComplianceManager;
    protected final UserAgentManager mUserAgentManager;
    protected final NetworkManager mNetworkManager;
    protected final HostAuthRepository mHostAuthRepository;
    protected final MailboxRepository mMailboxRepository;
    protected final CrashReportManager mCrashReporterManager;
    protected final PolicyRepository mPolicyRepository;

    /**
     * Command currently in use; run sets it and retryExecute replaces it with a freshly built one.
     */
    protected EWSCommandBase<? extends EWSRequest, ? extends EWSResponse> mCommand;

    public EWSJob(Context context, CommandNotifier notifier, DomainFactory domainFactory) {
        mContext = context;
        mDomainFactory = domainFactory;
        mNotifier = notifier;
        mCancelByUser = false;
        mRetry = true;
        mRetried = false;

        mFileManager = domainFactory.getFileManager();
        mAccountRepository = domainFactory.getAccountRepository();
        mComplianceManager = domainFactory.getComplianceManager();
        mUserAgentManager = domainFactory.getUserAgentManager();
        mNetworkManager = domainFactory.getNetworkManager();
        mHostAuthRepository = domainFactory.getHostAuthRepository();
        mMailboxRepository = domainFactory.getMailboxRepository();
        mCrashReporterManager = domainFactory.getCrashReportManager();
        mPolicyRepository = domainFactory.getPolicyRepository();
    }

    abstract int parseElement(EWSTaskResult res) throws EWSResponseException, IOException;
    @Nullable
    public abstract String getErrorDetails();
    protected abstract EWSCommandBase<EWSRequest, EWSResponse> makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException;
    protected abstract int handleResponse(EWSRequest request, EWSResponse response) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException;


    /**
     * create ews command and prepare it if this job needs to do some additional jobs.
     * override this method to configure some addtional request before actual job execution.
     */
    protected EWSCommandBase<EWSRequest, EWSResponse> prepareCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        // run does not go through here, only retryExecute does, so an override affects the retried
        // command alone.
        return makeupEWSCommand(prop);
    }

    @Override
    public int run(AccountEntity account, Properties prop) throws JobCommonException {
        try {
            // The command must exist before runInternal, which reads it without building one.
            mCommand = makeupEWSCommand(prop);
            return runInternal(account, prop);
        } catch (EWSCommonException e) {
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new EWSCommonException(mContext, TAG, e);
        }
    }

    /**
     * @throws EWSCommonException - the exceptions are wrapped in this class and not handled in here
     */
    protected int runInternal(AccountEntity account, Properties prop) throws EWSCommonException {
        EWSRequest request = null;
        EWSResponse response = null;
        int syncStatus = 0;

        try {
            try {
                assert mCommand != null;
                request = mCommand.getRequest();
                // TODO: make easy interruption by user request
                response = mCommand.sendCommand(null, mNotifier);

                syncStatus = handleResponse(request, response);

            } catch (EWSResponseException e) {
                // Unauthorized exception을 핸들링 하기 위해서 401 에러를 여기에서 처리 한다.

                if (e.getStatusCode() == 401 && prop != null && account != null) {
                    // A 401 is retried regardless of the mRetry flag, as long as both prop and
                    // account were given; otherwise it is handled like any other response error.
                    // For an OAuth receive auth, the property set on prop reaches the rebuilt
                    // command through prepareCommand.
                    HostAuthEntity savedRecvAuth = mAccountRepository.getOrCreateHostAuthRecv(account);
                    if (savedRecvAuth.isOAuthType()) {
                        // forced refresh token
                        prop.setProperty("NxEwsForceRefreshToken", "T");
                    }

                    // Anything thrown by the retry skips the sibling catch below and reaches the
                    // outer catch, so runInternal retries at most once.
                    syncStatus = retryExecute(prop);

                } else if (isTrySyncAtException(e)) {
                    // Any other response error is retried only when retry is enabled; otherwise it
                    // is rethrown, and because a sibling catch does not see it, it lands in the
                    // outer catch and is wrapped.
                    syncStatus = retryExecute(prop);
                } else {
                    throw e;
                }
            } catch (Exception e) {
                e.printStackTrace();

                LogTimber.tag(TAG).wtf(e, "Exception occurred in EwsJob #1.\n");
                if (isTrySyncAtException(e)) {
                    // request is null when getRequest itself failed; in that case the stop check
                    // is skipped and the retry goes ahead.
                    if (request != null && request.isStop()) {
                        LogTimber.tag(TAG).w("Stop request, not retry");
                        throw e;
                    } else {
                        syncStatus = retryExecute(prop);
                    }
                } else {
                    throw e;
                }
            }
        } catch(Exception e) {
            LogTimber.tag(TAG).wtf(e, "Exception occurred in EwsJob #2.\n ");
            // Wraps every exception that escapes, including rethrown ones, with the context and
            // tag.
            throw new EWSCommonException(mContext, TAG, e);
        }

        return syncStatus;
    }

    private int retryExecute(Properties prop) throws EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSResponseException {
        mRetried = true;
        // Builds a new command from the same prop, which may now carry the forced-refresh
        // property, and replaces mCommand.
        mCommand = prepareCommand(prop);
        assert mCommand != null;
        EWSRequest request = mCommand.getRequest();
        EWSResponse response = mCommand.sendCommand(null, mNotifier);
        return handleResponse(request, response);
    }

    public boolean isTrySyncAtException(Exception e) {
        // The exception is not examined; the answer depends only on the mRetry flag.
        return mRetry;
    }

    /**
     * Sets whether to retry after an exception.
     * @param retry retry or not.
     */
    public void setTrySyncAtException(boolean retry) {
        mRetry = retry;
    }

    /**
     * Only stored here; getCancelByUser reads it back.
     */
    public void setCancelByUser(boolean cancelByUser) {
        mCancelByUser = cancelByUser;
    }

    public boolean getCancelByUser() {
        return mCancelByUser;
    }

    public boolean isRetried() {
        return mRetried;
    }
}
