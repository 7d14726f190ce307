/*
 * Drives an EAS-style sync of one mailbox over EWS by calling the inherited run() repeatedly, each
 * time in a different mode. mSyncMode is the state that ties the rounds together: makeupEWSCommand
 * builds the subclass's command in it, and parseElement reads it to pick the converter slot for
 * the result and to decide whether more pages may follow. The adapter supplies the sync key and
 * receives every round's converted Sync element. Subclasses decide how commands are built and how
 * EAS changes become an EWS request.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.converter.NxSyncDataConverter;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.IEWSTaskSyncItemResult;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSSync;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

/**
 * The EAS-style sync of one mailbox over EWS. run() first up-syncs the adapter's local changes,
 * then down-syncs while the server has more; a calendar the user may only see as free/busy is
 * read through availability instead. Each round's task result is turned into an AirSync Sync
 * element (NxSyncDataConverter.toEAS) and handed to the caller's adapter as the Sync response.
 */
public abstract class EWSJobSyncProxy extends EWSJob {
    private static final String TAG = "EWSJobSyncProxy";

    /**
     * Mode of the round in progress; run() sets it before each round and parseElement reads it
     * back.
     */
    protected EWSSync.SyncMode mSyncMode = EWSSync.SyncMode.DownSync;

    private final BaseJobSyncAdapter mAdapter;
    private final MailboxEntity mMailbox;
    private final String mSyncClass;
    /**
     * True only after a DownSync round whose result is a sync-item result reporting more; it keeps
     * the down-sync loop going.
     */
    private boolean mMoreAvailable;
    /**
     * Error code of the last round's task; 0 means it succeeded and the next round may run.
     */
    private int mErrorCode;
    private Exception mException;

    public EWSJobSyncProxy(Context context, CommandNotifier notifier, BaseJobSyncAdapter adapter,
                           MailboxEntity mailbox, FocusedInboxSyncManager manager, DomainFactory factory) {
        super(context, notifier, factory);
        mAdapter = adapter;
        mMailbox = mailbox;
        mSyncClass = syncClassOf(mailbox);
    }

    /**
     * Called once per round with the adapter's current sync key; the mode of that round is in
     * mSyncMode.
     */
    protected abstract EWSCommandBase makeupSyncCommand(Properties prop, BaseJobSyncAdapter adapter, String syncState,
                                                        String syncClass, MailboxEntity mailbox)
            throws Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException;

    public abstract EWSTaskRequestParam convertToEWS(String syncClass, List<AddElement> addItems,
                                                     List<ChangeElement> changeItems, List<DeleteElement> deleteItems,
                                                     List<ChangeElement> changedOccurrences,
                                                     List<DeleteElement> deletedOccurrences) throws IOException;

    public MailboxEntity getMailbox() {
        return mMailbox;
    }

    /**
     * Returns the status of the last round (the task's error code, else the adapter's parse
     * result); stops after a round whose task failed.
     */
    @Override
    public int run(AccountEntity account, Properties prop) throws JobCommonException {
        // Free/busy-only calendars get a single Availability round and no up-sync or down-sync.
        if (isAvailabilityOnly()) {
            mSyncMode = EWSSync.SyncMode.Availability;
            return super.run(account, prop);
        }

        // Local changes go up first; a failed up-sync returns at once, so no down-sync runs.
        mSyncMode = EWSSync.SyncMode.UpSync;
        int status = super.run(account, prop);
        if (mErrorCode != 0) {
            return status;
        }

        mSyncMode = EWSSync.SyncMode.DownSync;
        // Pages are fetched until the task fails, the server has no more, or the user cancels; at
        // least one down-sync round always runs.
        do {
            status = super.run(account, prop);
        } while (mErrorCode == 0 && mMoreAvailable && !getCancelByUser());
        return status;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException,
            IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG, mMailbox.getAccountKey()).v("%s sync of %s [%s]", mSyncMode, mSyncClass, mMailbox.getServerId());
        // The sync key is read from the adapter afresh on each round rather than cached here.
        return makeupSyncCommand(prop, mAdapter, mAdapter.getSyncKey(), mSyncClass, mMailbox);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response) throws EWSResponseException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        // The response's task result is the only input; the request is not consulted.
        return parseElement(response.getResult());
    }

    /** The task result in the slot of the current mode, as a Sync response for the adapter. */
    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        // Error state is overwritten every round, so after run() it describes only the last round.
        mErrorCode = result.getErrorCode();
        mException = result.getException();
        // Up-sync and availability rounds never report more, so they never loop.
        mMoreAvailable = mSyncMode == EWSSync.SyncMode.DownSync && result instanceof IEWSTaskSyncItemResult
                && ((IEWSTaskSyncItemResult) result).getMoreAvailable();

        // The result goes into exactly one of the three slots, picked by mode; the other two are
        // null. The version is always 16.1.
        SyncElement sync = new NxSyncDataConverter(mContext, mMailbox, mDomainFactory).toEAS(mSyncClass,
                mSyncMode == EWSSync.SyncMode.UpSync ? result : null,
                mSyncMode == EWSSync.SyncMode.DownSync ? result : null,
                mSyncMode == EWSSync.SyncMode.Availability ? result : null,
                EASVersion.EAS_16_1);
        int status;
        try {
            // Any adapter failure, checked or not, is wrapped, so only EWSResponseException leaves
            // here.
            status = mAdapter.parseElement(sync);
        } catch (Exception e) {
            throw new EWSResponseException(e);
        }
        // The Sync element only says "protocol error"; the task's code (3 = sync range changed) is the job status.
        return mErrorCode != 0 ? mErrorCode : status;
    }

    /**
     * Null when the last round carried no exception.
     */
    @Override
    public String getErrorDetails() {
        return mException == null ? null : mException.getMessage();
    }

    /**
     * A calendar whose id is the owner's address (a free/busy shortcut) or that grants only time
     * (and subject/location) access.
     */
    private boolean isAvailabilityOnly() {
        // Kind 2 is the calendar kind, as syncClassOf shows; mailboxes of any other kind are never
        // availability-only.
        if (MailboxEntity.getKindMailbox(mMailbox.getType()) != 2) {
            return false;
        }
        String serverId = mMailbox.getServerId();
        NxFolderPermission permission = mMailbox.getPermission();
        // For example, a serverId containing "@" qualifies even without a permission, while an
        // ordinary id with a null permission does not.
        return (serverId != null && serverId.contains("@"))
                || (permission != null && (permission.getReadAccessLevel() == 1 || permission.getReadAccessLevel() == 2));
    }

    /** The EAS class name of the mailbox kind, as NxSyncDataConverter expects it. */
    private static String syncClassOf(MailboxEntity mailbox) {
        // Kinds not listed, including any unknown value, fall back to Email.
        switch (MailboxEntity.getKindMailbox(mailbox.getType())) {
            case 2:
                return "Calendar";
            case 3:
                return "Contacts";
            case 4:
                return "Tasks";
            case 5:
                return "Notes";
            default:
                return "Email";
        }
    }

    /** Per-class sync settings handed in by the caller: the window size of the class synced. */
    public static class Config {
        private final int mEmailWindowSize;
        private final int mPimWindowSize;
        private String mSyncClass;
        private int mWindowSize;

        public Config(int emailWindowSize, int pimWindowSize) {
            mEmailWindowSize = emailWindowSize;
            mPimWindowSize = pimWindowSize;
            // Until build() is called, the email window applies.
            mWindowSize = emailWindowSize;
        }

        public void build(String syncClass) {
            mSyncClass = syncClass;
            // The match ignores case and a null class gets the PIM window; for example "email"
            // gives the email window and "Tasks" the PIM one.
            mWindowSize = "Email".equalsIgnoreCase(syncClass) ? mEmailWindowSize : mPimWindowSize;
        }

        public int getWindowSize() {
            return mWindowSize;
        }

        @Override
        public String toString() {
            return "Config[class=" + mSyncClass + ", windowSize=" + mWindowSize + "]";
        }
    }
}
