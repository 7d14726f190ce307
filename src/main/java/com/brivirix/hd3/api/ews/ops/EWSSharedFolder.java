/*
 * Discovers folders on an Exchange server for one account: it syncs the folder hierarchy, lists
 * public folders and lists shared folders. Each method builds its own job with this object as
 * notifier, runs it with the connection properties built by the base class, and logs any failure
 * with the job's error details. The list methods return data read from the job whatever the run
 * result. Only syncFolderHierarchy returns the status, and only it notifies the folder UI, which
 * it does on a zero result.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.ews.job.EWSJobGetFolderHierarchy;
import com.brivirix.hd3.api.ews.job.EWSJobGetSharedFolders;
import com.brivirix.hd3.api.ews.job.EWSJobGetSharedPublicFolders;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.List;
import java.util.Set;

public class EWSSharedFolder extends EWSOperations{

    static final String TAG = "EWSSharedFolder";

    /**
     * Constructor.
     *
     * @param context       current application context.
     * @param account       the account.
     * @param commandAlarm  command alarm.
     * @param domainFactory domain factory.
     */
    public EWSSharedFolder(
            Context context,
            AccountEntity account,
            CommandAlarm commandAlarm,
            DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
    }

    /**
     * The job runs with the account passed in, but getProperties describes the owner of the
     * account given to the constructor, not the ownerAccount parameter.
     */
    public int syncFolderHierarchy(final Set<EWSClassType> classTypes, final AccountEntity ownerAccount, final AccountEntity account, HostAuthEntity hostAuth, final JobFolderHierarchyDelegate.Callback callback) {
        // only EWS accounts are expected here
        if (account.getProtocolType() != 2) {
            throw NPDebug.shouldNotBeHere();
        }

        LogTimber.tag(TAG, mAccount.getId()).v("SyncFolderHierarchy started");

        final MailboxRepository mailboxRepo = mDomainFactory.getMailboxRepository();
        final EWSJobGetFolderHierarchy job = new EWSJobGetFolderHierarchy(mContext, this, classTypes, ownerAccount, account, hostAuth, callback, mDomainFactory);

        // 65632 stays the returned status when the job throws, so the caller then sees a non-zero
        // result.
        int result = 65632;

        try {
            result = job.run(account, getProperties());

        } catch (final JobCommonException e) {
            e.printStackTrace();
            LogTimber.tag(TAG, account.getId()).wtf(e);
        }

        // A non-zero status only logs the job's error details; the folder UI is notified solely
        // when the result is 0.
        if (result != 0) {
            LogTimber.tag(TAG, account.getId()).w("failed to get shared folder. caused by: %s", job.getErrorDetails());

        } else {
            mailboxRepo.notifyCurrentFolderUi();
            LogTimber.tag(TAG, account.getId()).v("SyncFolderHierarchy has finished");
        }

        return result;
    }

    /**
     * Get public folder list from Exchange server.
     *
     * @param classTypes sync target
     * @return the discovered folders.
     */
    public List<EWSSharedFolderInfo> getPublicFolders(final Set<EWSClassType> classTypes) {
        LogTimber.tag(TAG, mAccount.getId()).i("getPublicFolders");

        // Takes only the class types; this job runs against mAccount with properties from its
        // owner account.
        final EWSJobGetSharedPublicFolders job = new EWSJobGetSharedPublicFolders(mContext, this, classTypes, mDomainFactory);
        int result = 65632;

        try {
            result = job.run(mAccount, getProperties());

        } catch (final JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).wtf(e);
            e.printStackTrace();
        }

        if (result != 0) {
            LogTimber.tag(TAG, mAccount.getId()).w("failed to get public folder. caused by: %s", job.getErrorDetails());

        } else {
            LogTimber.tag(TAG, mAccount.getId()).i("getFolders has finished");
        }

        // Returned even when the result is non-zero or the job threw, so the list holds whatever
        // the job collected.
        return job.getSharedPublicFolders();
    }

    /**
     * This overload takes a public-folder flag and the initiator address, and returns the job's
     * shared calendar folder list regardless of the result.
     */
    public List<EWSSharedFolderInfo> getFolders(final Set<EWSClassType> classTypes, boolean findPublicFolder, String initiatorSmtpAddress) {
        LogTimber.tag(TAG, mAccount.getId()).v("getFolders(%b, %s)", findPublicFolder, initiatorSmtpAddress);

        final EWSJobGetSharedFolders job = new EWSJobGetSharedFolders(mContext, this, classTypes, findPublicFolder, initiatorSmtpAddress, mDomainFactory);
        int result = 65632;

        try {
            result = job.run(mAccount, getProperties());

        } catch (final JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).wtf(e);
            e.printStackTrace();
        }

        if (result != 0) {
            LogTimber.tag(TAG, mAccount.getId()).w("failed to get shared folder. caused by: %s", job.getErrorDetails());

        } else {
            LogTimber.tag(TAG, mAccount.getId()).i("getFolders has finished");
        }

        return job.getSharedCalendarFolders();
    }

    /**
     * This overload targets one folder by initiator address, initiator name and meta folder id
     * instead of a public-folder flag; its logging and return are the same as the other
     * overload's.
     */
    public List<EWSSharedFolderInfo> getFolders(final Set<EWSClassType> classTypes, String initiatorSmtpAddress, String initiatorName, String metaFolderId) {
        LogTimber.tag(TAG, mAccount.getId()).v("getFolders(%s, %s, %s)", initiatorSmtpAddress, initiatorName, metaFolderId);

        final EWSJobGetSharedFolders job = new EWSJobGetSharedFolders(mContext, this, classTypes, initiatorSmtpAddress, initiatorName, metaFolderId, mDomainFactory);
        int result = 65632;

        try {
            result = job.run(mAccount, getProperties());

        } catch (final JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).wtf(e);
            e.printStackTrace();
        }

        if (result != 0) {
            LogTimber.tag(TAG, mAccount.getId()).w("failed to get shared folder. caused by: %s", job.getErrorDetails());

        } else {
            LogTimber.tag(TAG, mAccount.getId()).i("getFolders has finished");
        }

        return job.getSharedCalendarFolders();
    }
}
