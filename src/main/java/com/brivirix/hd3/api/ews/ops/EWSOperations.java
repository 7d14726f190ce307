/*
 * Base class for EWS operations. It builds the connection Properties passed to each job's run call
 * from the owner account's stored host auth, and it serves as the job's notifier and interrupt
 * source. Before each request the job calls onRequestPrepared, which records the request under the
 * lock and arms the command alarm. onRequestExecuted clears the request and the alarm, and marks
 * the operation stopped when the request reports isStop. A stop from another thread aborts the
 * recorded request, or, when none is in flight, sets the stopped flag; forceStop feeds
 * isInterrupted on its own.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.repository.HostAuthRepository;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Implements both the notifier and the interrupt-status interfaces, so a job can be given this one
 * object for request callbacks and for stop checks, as the subclasses do by passing this to each
 * job.
 */
public abstract class EWSOperations implements CommandNotifier, CommandInterruptStatus {
    private static final String TAG = "EWSOperations";

    /**
     * Guards mPendingRequest; every read and write of that field in this class happens inside a
     * block on this lock.
     */
    private final Object mLockObject = new Object();
    protected final Context mContext;
    protected final AccountEntity mAccount;
    /**
     * Resolved once in the constructor; getProperties reads the host auth, EWS URL, trust flag,
     * build number and account id from this account, not from mAccount.
     */
    private final AccountEntity mOwnerAccount;
    protected final MailboxEntity mMailbox;

    /**
     * Command timeout alarm; armed by the onRequestPrepared method; cleared by the onRequestExecuted method
     */
    protected final CommandAlarm mCommandAlarm;

    /**
     * Cached request in execution.
     */
    private NxCommonRequest mPendingRequest;

    /**
     * Commands with a timeout above this value get this much extra time before the alarm fires.
     */
    private static final int WATCHDOG_TIMEOUT_ALLOWANCE = 30000;
    private static final long PING_TIMEOUT_ADDITIONAL_ALLOWANCE = 30000L;
    public static final int STOPPED_REASON_NONE = 0;
    public static final int STOPPED_REASON_ABORT = 1;
    public static final int STOPPED_REASON_RESTART = 2;
    /**
     * Set by stop and by onRequestExecuted and never reset to NONE in this class, so it keeps the
     * last reason recorded.
     */
    private int mStoppedReason = STOPPED_REASON_NONE;
    /**
     * Becomes true when stop runs with no request in flight, or when an executed request reports
     * isStop; nothing in this class sets it back to false.
     */
    private boolean mStopped = false;
    protected DomainFactory mDomainFactory;
    /**
     * Set only by forceStop and read only by isInterrupted; it is independent of mStopped and
     * mStoppedReason.
     */
    private boolean mForceStop;
    private final HostAuthRepository mHostAuthRepository;
    private final UserAgentManager mUserAgentManager;

    protected EWSOperations(
            final Context context,
            final AccountEntity account,
            CommandAlarm commandAlarm,
            DomainFactory domainFactory) {
        // Passes a null mailbox, so getProperties leaves out the NxEWSMailboxId key for operations
        // built this way.
        this(context, account, null, commandAlarm, domainFactory);
    }

    protected EWSOperations(
            final Context context,
            final AccountEntity account,
            final MailboxEntity mailbox,
            CommandAlarm commandAlarm,
            DomainFactory domainFactory) {
        mContext = context;
        mAccount = account;
        mOwnerAccount = domainFactory.getAccountRepository().findOwnerAccount(account);
        mCommandAlarm = commandAlarm;
        mMailbox = mailbox;
        mDomainFactory = domainFactory;
        mHostAuthRepository = domainFactory.getHostAuthRepository();
        mUserAgentManager = domainFactory.getUserAgentManager();
    }


    /**
     * Creates EWS properties from owner account.
     * @return the EWS connection properties.
     * @throws EWSCommonException if the host auth of the owner account is missing.
     */
    public Properties getProperties() throws EWSCommonException {
        // Looks up the receive host auth of the owner account; a missing entry throws with status
        // 65632, and no properties are returned.
        HostAuthEntity hostAuth = mHostAuthRepository.getHostAuthWithId(mOwnerAccount.getHostAuthKeyRecv());
        if (hostAuth == null) {
            throw new EWSCommonException("HostAuth can not be null", 65632);
        }

        // A null URL is normalised to empty, so the isEmpty test below alone decides whether the
        // fallback endpoint is used.
        String ewsUrl = null == mOwnerAccount.getEwsUrl() ? "" : mOwnerAccount.getEwsUrl();
        String trustAll = (mOwnerAccount.getEwsUseTrustAll()) ? "true" : "false";

        // Initialize ServerUrl by Exchange server address.
        if (TextUtils.isEmpty(ewsUrl)) {
            // With no stored EWS URL, the endpoint is built from the host auth server address over
            // HTTPS, and the trust-all flag is then taken from the host auth instead of the
            // account, so URL and trust flag come from the same source.
            ewsUrl = "https://" + hostAuth.getAddress() + "/EWS/Exchange.asmx";
            trustAll = (hostAuth.shouldTrustAllServerCerts()) ? "true" : "false";
        }

        // A null build number becomes an empty string because Properties.setProperty throws
        // NullPointerException on null values.
        String serverVersion = (null == mOwnerAccount.getExchangeBuildNumber())
                ? "" : mOwnerAccount.getExchangeBuildNumber();

        return getProperties(hostAuth, mOwnerAccount.getId(), ewsUrl, trustAll, serverVersion);
    }

    /**
     * Flattens the inputs into string properties. Null or empty optional fields are written as
     * empty strings so their keys are always present, and the mailbox id is added only when a
     * mailbox was supplied.
     */
    @NotNull
    protected Properties getProperties(HostAuthEntity hostAuth, long accountId, String ewsUrl, String trustAll, String serverVersion) {
        // Create EWS properties.
        Properties props = new Properties();
        props.setProperty("NxEWSUrl", ewsUrl);
        props.setProperty("NxTrustAll", trustAll);
        props.setProperty("NxEWSServerBuildNumber", serverVersion);
        props.setProperty("NxEWSAccountId", String.valueOf(accountId));
        if (mMailbox != null) {
            props.setProperty("NxEWSMailboxId", String.valueOf(mMailbox.getId()));
        }
        props.setProperty("NxEWSLoginId", hostAuth.getLoginId());
        props.setProperty("NxEWSHostAuthId", String.valueOf(hostAuth.getId()));
        // The password and the two extra auth values are turned into plain strings with
        // toInsecureString at the point where they enter the properties.
        props.setProperty("NxEWSPassword", (null == hostAuth.getPassword()) ? "" : hostAuth.getPassword().toInsecureString());
        props.setProperty("NxEWSAuthScheme", (TextUtils.isEmpty(hostAuth.getType())) ? "" : hostAuth.getType());
        props.setProperty("NxEWSAuthExtra1", (TextUtils.isEmpty(hostAuth.getExtra1())) ? "" : hostAuth.getExtra1().toInsecureString());
        props.setProperty("NxEWSAuthExtra2", (TextUtils.isEmpty(hostAuth.getExtra2())) ? "" : hostAuth.getExtra2().toInsecureString());
        props.setProperty("NxEWSClientCertAlias", (TextUtils.isEmpty(hostAuth.getClientCertAlias())) ? "" : hostAuth.getClientCertAlias());

        // An empty host auth user agent falls back to the default from UserAgentManager.
        if (TextUtils.isEmpty(hostAuth.getUserAgent())) {
            props.setProperty("NxUserAgent", mUserAgentManager.getDefaultUserAgent());
        } else {
            props.setProperty("NxUserAgent", hostAuth.getUserAgent());
        }

        return props;
    }

    /**
     * Maps a service status to a messaging error code: 0 gives -1, 65636 gives 9, and any other
     * status, for example 65632, falls through to 0.
     */
    public int convertToMessagingException(int emailServiceStatus) {
        int result = 0;
        switch (emailServiceStatus) {
            case 0:
                result = -1;
                break;

            case 65636:
                result = 9;
                break;

            default:
                // Otherwise, uncategorized error.
                break;
        }

        return result;
    }

    /**
     * Writes the mapped code under "nx_error_code" into the caller's bundle and returns that same
     * bundle, so the bundle must not be null.
     */
    public Bundle convertToMessagingException(Bundle bundle, int emailServiceStatus) {
        int result = convertToMessagingException(emailServiceStatus);

        bundle.putInt("nx_error_code", result);

        return bundle;
    }

    /**
     * Gets the stopped reason. (before/during network operation)
     * @return the stopped reason.
     */
    public int getStoppedReason() {
        return mStoppedReason;
    }

    /**
     * Whether this job is not available like the operation have finished, been abort.
     * @return true if this job is not available. otherwise false.
     */
    public boolean isStopped() {
        return mStopped;
    }

    /**
     * Stop before or during network operation.
     */
    private void stop(int stopReason) {
        // Only ABORT and RESTART are accepted; NONE or any out-of-range value returns without
        // changing state.
        if (stopReason < STOPPED_REASON_ABORT || stopReason > STOPPED_REASON_RESTART) {
            return;
        }

        synchronized (mLockObject) {
            // A non-null pending request lies between onRequestPrepared and onRequestExecuted, so
            // it is aborted in place and mStopped is left for onRequestExecuted to set when the
            // request reports isStop. With no request in flight, the flag is set at once so the
            // job stops before its next request.
            boolean wasStarted = (mPendingRequest != null);
            LogTimber.tag(TAG).v("%s with reason %d", (wasStarted ? "Interrupt" : "Stop next"), stopReason);
            mStoppedReason = stopReason;
            if (wasStarted) {
                mPendingRequest.abort();
            } else {
                mStopped = true;
            }
        }
    }

    public void abort() {
        stop(STOPPED_REASON_ABORT);
    }

    @Override
    public void onRequestPrepared(NxCommonRequest request, int timeoutMillis) {
        final long watchdogTimeout;
        synchronized (mLockObject) {
            mPendingRequest = request;
            // Example: 60000 ms gives 90000 ms and 10000 ms gives 13000 ms; exactly 30000 is not
            // above the allowance, so it gives 33000.
            watchdogTimeout = (timeoutMillis > WATCHDOG_TIMEOUT_ALLOWANCE) ? timeoutMillis + WATCHDOG_TIMEOUT_ALLOWANCE : timeoutMillis + 3000;
        }

        // Arm the alarm unless the request has no timeout
        long now = System.currentTimeMillis();
        // A timeout of -1 arms no alarm even though a watchdog value was computed above; a null
        // alarm also skips arming.
        if (-1 != timeoutMillis && mCommandAlarm != null) {
            mCommandAlarm.setAlarm(now, request, watchdogTimeout);
        }
    }

    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int timeoutMillis) {
        // A request stopped by abort or otherwise is recorded as an ABORT, whatever reason stop
        // stored, and the operation is marked stopped.
        if (request != null && request.isStop()) {
            // interrupted before or during connection
            mStoppedReason = STOPPED_REASON_ABORT;
            mStopped = true;
        }

        synchronized (mLockObject) {
            // Once this is cleared under the lock, a later stop sets mStopped instead of aborting
            // a request that already finished.
            mPendingRequest = null;
        }
        // The command just finished; clear its alarm
        if (mCommandAlarm != null) {
            // Passes the same request object that onRequestPrepared gave to setAlarm; this runs
            // whether or not the request was stopped.
            mCommandAlarm.clearAlarm(request);
        }
    }

    @Override
    public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
    }

    public void forceStop() {
        mForceStop = true;
    }

    @Override
    public boolean isInterrupted() {
        return mForceStop;
    }

    @Override
    public boolean isUrgencyStop() {
        // Urgency comes from the command alarm, unlike isInterrupted, which reflects only
        // forceStop.
        return mCommandAlarm.isUrgencyStop();
    }
}
