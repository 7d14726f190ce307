/*
 * Builds the sync command for one mailbox folder over EWS as the makeupSyncCommand step of
 * EWSJobSyncProxy. The inherited sync mode selects the task. UpSync collects local adds, changes
 * and deletes from the generic sync adapter and converts them with NxSyncDataConverter. DownSync
 * builds a download task sized by the configured window. Availability is accepted only for
 * appointment folders. The generic adapter's onCommandPrepare and onCommandExecuted run, in that
 * order, before a task is chosen, and the task is wrapped in an EWSCommandGeneral tagged
 * SYNC_FOLDER_ITEMS.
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
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.converter.NxSyncDataConverter;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskDownSyncFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.adapter.AbstractEWSSyncAdapter;
import com.brivirix.hd3.api.ews.task.adapter.EWSSyncAdapterFactory;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.manager.FocusedInboxSyncManager;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.model.ews.EWSSync;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class EWSJobSyncFolderItems extends EWSJobSyncProxy {

    private static final String TAG = "EWSJobSyncFolderItems";
    /**
     * build is called with the sync class on every makeupSyncCommand call, before its window size
     * is read.
     */
    private final EWSJobSyncProxy.Config mConfig;

    public EWSJobSyncFolderItems(final Context context, final CommandNotifier handler, final DomainFactory factory, final FocusedInboxSyncManager manager, BaseJobSyncAdapter adapter, MailboxEntity mailbox, EWSJobSyncProxy.Config config) throws IOException {
        super(context, handler, adapter, mailbox, manager, factory);
        this.mConfig = config;
    }

    @Override
    protected EWSCommandBase makeupSyncCommand(Properties prop, BaseJobSyncAdapter syncAdapter, String syncState, String syncClass, MailboxEntity mailbox) throws Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        mConfig.build(syncClass);
        LogTimber.tag(TAG).v("EWS Sync config: %s", mConfig.toString());

        // All six lists stay null unless the mode is UpSync and the adapter supports sync; the
        // converter then receives null for anything not collected.
        List<AddElement> addItems = null;
        List<ChangeElement> changeItems = null;
        List<DeleteElement> deleteItems = null;
        List<ChangeElement> changedOccurrenceItems = null;
        List<DeleteElement> deletedOccurrenceItems = null;
        List<MoveElement> moveItems = null;

        EWSTaskRequestParam pushItems = null;

        // onCommandPrepare is called in every mode, not just UpSync, and its onCommandExecuted
        // pair below is reached unless an adapter call throws first.
        boolean isSyncSupported = syncAdapter.onCommandPrepare();

        if (mSyncMode == EWSSync.SyncMode.UpSync) {
            if (isSyncSupported) {
                addItems = syncAdapter.getAddItemList();
                changeItems = syncAdapter.getChangeItemList();
                deleteItems = syncAdapter.getDeleteItemList();
                // Occurrence-level change and delete lists are gathered only when the adapter
                // reports support for child items; otherwise they stay null.
                if (syncAdapter.isSupportChildUpSyncItem()) {
                    changedOccurrenceItems = syncAdapter.getChildChangeItemList();
                    deletedOccurrenceItems = syncAdapter.getChildDeleteItemList();
                }
            }
            // Runs for every UpSync, even when the adapter reported no support; in that case every
            // list passed is null.
            pushItems = convertToEWS(syncClass, addItems, changeItems, deleteItems, changedOccurrenceItems, deletedOccurrenceItems);
        }

        syncAdapter.onCommandExecuted();

        String folderId = mailbox.getServerId();

        AbstractEWSSyncAdapter ewsSyncAdapter = EWSSyncAdapterFactory.createInstance(mDomainFactory, mailbox);

        // The mailbox type maps to a mailbox kind and then to an EWS class type; Availability mode
        // requires this to be IPFAppointment.
        EWSClassType classType = EWSClassType.ofMailboxKind(MailboxEntity.getKindMailbox(mailbox.getType()));

        EWSTask task;
        if (mSyncMode == EWSSync.SyncMode.UpSync) {
            task = new EWSTaskUpSyncFolderItems(mContext, mDomainFactory, ewsSyncAdapter, classType, syncState, mailbox, folderId, pushItems);
        } else if (mSyncMode == EWSSync.SyncMode.DownSync) {
            task = new EWSTaskDownSyncFolderItems(mContext, mDomainFactory, ewsSyncAdapter, syncState, mailbox, folderId, mConfig.getWindowSize());
        } else if (mSyncMode == EWSSync.SyncMode.Availability) {
            if (classType != EWSClassType.IPFAppointment) {
                // A non-appointment folder in Availability mode throws whatever
                // NPDebug.shouldNotBeHere returns instead of building a task.
                throw NPDebug.shouldNotBeHere();
            }

            // Unlike the other two tasks, the availability task is built without the EWS sync
            // adapter or the folder id.
            task = new EWSTaskDownAvailabilityFolderItems(mContext, mDomainFactory, syncState, mailbox, mConfig.getWindowSize());
        } else {
            throw NPDebug.shouldNotBeHere();
        }
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.SYNC_FOLDER_ITEMS);
    }

    @Override
    public EWSTaskRequestParam convertToEWS(String syncClass, List<AddElement> addItems,
            List<ChangeElement> changeItems, List<DeleteElement> deletedItems,
            List<ChangeElement> changedOccurrenceItems,
            List<DeleteElement> deletedOccurrenceItems) throws IOException {
        // A new converter is built on each call, bound to the mailbox from getMailbox rather than
        // to the mailbox passed to makeupSyncCommand.
        NxSyncDataConverter converter = new NxSyncDataConverter(mContext, getMailbox(), mDomainFactory);
        return converter.toEWS(syncClass, addItems, changeItems, deletedItems, changedOccurrenceItems, deletedOccurrenceItems);
    }
}
