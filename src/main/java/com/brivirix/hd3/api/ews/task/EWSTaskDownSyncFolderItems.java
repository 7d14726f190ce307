/*
 * Downloads one sync batch of item changes for a mailbox folder from Exchange and sorts them into
 * created, updated, deleted and read-flag-changed id lists. Folder-type-specific work is delegated
 * to an AbstractEWSSyncAdapter: issuing the folder sync, judging item validity, binding items,
 * handling recurring occurrences and creating the result object. executeDownSync walks the changes
 * through prepareBatchSync, binds the collected ids in one batch with a retry and a one-by-one
 * fallback, then records items, ids, paging flag and new sync state. A SyncRangeChangeException
 * skips that recording and is handled in run by storing the mailbox's sync lookback.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.model.EWSExtendedProperty;
import com.brivirix.hd3.api.ews.task.adapter.AbstractEWSSyncAdapter;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.SyncRangeChangeException;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

public class EWSTaskDownSyncFolderItems extends EWSTask {
    private static final String TAG = "EWSTaskDownSync";
    /**
     * Local database id of the mailbox, used by prepareBatchSync to compare stored change keys;
     * separate from the server folderId.
     */
    private final long folderRawId;
    private final String syncState;
    private final int maxChangesReturned;
    private final String folderId;
    private final AbstractEWSSyncAdapter downSyncAdapter;
    private final EWSExtendedProperty ewsExtendedProperty;
    private final MailboxEntity mailbox;
    private MailboxRepository mailboxRepository;
    /**
     * Built by the adapter, so its concrete type depends on the folder class being synced.
     */
    private DownSyncFolderItemsResult taskResult;

    public EWSTaskDownSyncFolderItems(final Context context,
                                      DomainFactory factory,
                                      AbstractEWSSyncAdapter downSyncAdapter,
                                      final String syncState,
                                      final MailboxEntity mailbox,
                                      final String folderId,
                                      final int maxChangesReturned) {
        super(context, factory);

        this.downSyncAdapter = downSyncAdapter;
        this.syncState = syncState;
        this.folderId = folderId;
        this.folderRawId = mailbox.getId();
        this.mailbox = mailbox;
        this.maxChangesReturned = maxChangesReturned;
        taskResult = this.downSyncAdapter.createResultInstance();
        // The extended property definitions are read once here and reused for every bind property
        // set in executeDownSync.
        this.ewsExtendedProperty = downSyncAdapter.getExtendedProperty();
        this.mailboxRepository = factory.getMailboxRepository();
    }


    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");

        try {

            executeDownSync(service, taskResult, folderId, syncState, maxChangesReturned);

        } catch (SyncRangeChangeException e) {
            e.printStackTrace();
            // Error code 3 marks this outcome; the lookback below is taken from the exception's
            // mailbox and account, not from this task's own fields.
            taskResult.setErrorCode(3);

            MailboxEntity mailbox = e.getMailbox();
            AccountEntity account = e.getAccount();
            // Kind 1 stores the mailbox lookback, falling back to the account's when it is 0
            // (mailbox 0, account 5 gives 5); kind 2 stores the account calendar interval; other
            // kinds store nothing.
            if (MailboxEntity.getKindMailbox(mailbox.getType()) == 1) {
                int lookback = mailbox.getSyncLookback();
                if (lookback == 0) lookback = account.getSyncLookback();
                // Both the in-memory entity and the repository copy are updated so they agree.
                mailbox.setLastSyncLookback(lookback);
                mailboxRepository.updateLastSyncLookback(mailbox, lookback);
            } else if (MailboxEntity.getKindMailbox(mailbox.getType()) == 2) {
                mailbox.setLastSyncLookback(account.getCalendarInterval());
                mailboxRepository.updateLastSyncLookback(mailbox, account.getCalendarInterval());
            }
        }
    }

    private void executeDownSync(
        final ExchangeService service,
        final DownSyncFolderItemsResult result,
        final String folderId,
        final String poolingSyncState,
        final int maxToReturn) throws SyncRangeChangeException {

        LogTimber.tag(TAG).v("!!! executeDownSync() !!!");

        Exception ex = null;
        String syncState = poolingSyncState;
        String retSyncState;
        boolean moreAvailable = false;
        int resultErrorCode = 0;

        LogTimber.tag(TAG).v("Sync IdOnly. class[%s] folderId[%s], syncState[%s]",
                downSyncAdapter.getClassType(), EWSDebugUtils.toShortString(folderId), EWSDebugUtils.toShortString(syncState));

        try {
            // "0" or the marker reported by the availability task both mean no usable state, so an
            // empty string requests a sync from the start.
            if ("0".equalsIgnoreCase(syncState) || "free-busy-sync-state".equals(syncState)) {
                syncState = "";
            }

            NxFolderPermission permission = mailbox.getPermission();
            // A read access level of 0 returns success with no items; this return skips the tail,
            // so sync state, paging flag and exception are not written.
            if (permission != null && permission.getReadAccessLevel() == 0) {
                result.setErrorCode(0);
                result.setSyncClass(downSyncAdapter.getClassType());
                result.setFolderId(folderId);
                LogTimber.tag(TAG, mailbox.getAccountKey()).w("This folder(%d) has no permission to load items", mailbox.getId());
                return;
            }

            // run passes this same field as maxToReturn, so the two limits are equal.
            final ChangeCollection<ItemChange> changes = downSyncAdapter.syncFolderItems(service, folderId, maxChangesReturned, syncState);

            final Iterator<ItemChange> iter = changes.iterator();
            final int count = changes.getCount();

            LogTimber.tag(TAG).v("IdOnly sync result. count: %d", count);

            final ArrayList<ItemId> itemIdCollection = new ArrayList<ItemId>();
            final ArrayList<String> createItems = new ArrayList<String>();
            final ArrayList<String> updateItems = new ArrayList<String>();
            final ArrayList<String> deleteItems = new ArrayList<String>();
            final ArrayList<String> readFlagChangedItems = new ArrayList<String>();

            // Fills the id list and the four change lists in one pass; changes dropped by the
            // change-key check appear in none of them.
            prepareBatchSync(iter,
                    itemIdCollection, createItems, updateItems,
                    deleteItems, readFlagChangedItems);

            HashMap<String, ServiceError> failedItems = new HashMap<String, ServiceError>();
            ArrayList<Item> boundItems;
            try {
                // First-class properties plus the adapter's extended properties, so bound items
                // carry the fields the adapter needs.
                PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties);

                for (ExtendedPropertyDefinition p : ewsExtendedProperty.getExtendedProperties()) {
                    propertySet.add(p);
                }

                // The adapter records per-id errors in failedItems while returning the items that
                // did bind.
                boundItems = downSyncAdapter.batchBindToItems(service, itemIdCollection, propertySet, failedItems);

                if (!failedItems.isEmpty()) {
                    List<String> retryItems = Lists.newArrayList();
                    for (String id : failedItems.keySet()) {
                        // Only ids stopped by batch processing are retried singly; other errors
                        // stay recorded. With three failures, two of them batch-stopped and one
                        // retry succeeding, two entries remain.
                        if (failedItems.get(id) == ServiceError.ErrorBatchProcessingStopped) {
                            // retry
                            try {
                                Item item = downSyncAdapter.bindOneItem(service, new ItemId(id), propertySet);
                                boundItems.add(item);
                                retryItems.add(id);
                            } catch (Exception e) {
                                LogTimber.tag(TAG, mailbox.getAccountKey()).w("retry - failed [" + mailbox.getDisplayName() + ", " + id + "] " + e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    }

                    if (!retryItems.isEmpty()) {
                        // Removed after the loop, because removing keys while iterating keySet
                        // would throw ConcurrentModificationException.
                        failedItems.keySet().removeAll(retryItems);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");
                // Throwable also covers Errors; binding restarts from an empty list, while entries
                // already put in failedItems by the batch attempt are kept.
                boundItems = new ArrayList<>();

                PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties);

                for (ExtendedPropertyDefinition p : ewsExtendedProperty.getExtendedProperties()) {
                    propertySet.add(p);
                }

                for (ItemId id : itemIdCollection) {
                    try {
                        Item item = downSyncAdapter.bindOneItem(service, id, propertySet);
                        boundItems.add(item);
                    } catch (Exception ignore) {
                        e.printStackTrace();
                        LogTimber.tag(TAG).v("unrecoverable exception. skip.");
                        // Failed single binds are reported as ErrorStaleObject, so callers see
                        // them among the failed items rather than losing them.
                        failedItems.put(id.getUniqueId(), ServiceError.ErrorStaleObject);
                    }
                }
            }

            // Runs before the result is filled so the adapter can deal with recurring occurrences
            // among the bound items.
            downSyncAdapter.batchSyncForOccurrence(service, result, boundItems);

            moreAvailable = changes.getMoreChangesAvailable();
            // The server's new sync state is adopted only here; on a caught failure the incoming
            // state, possibly blanked above, is reported so the next run covers the same changes.
            retSyncState = changes.getSyncState();
            resultErrorCode = 0;

            result.setSyncSucceedItems(boundItems);
            result.setSyncFailedItems(failedItems);
            result.setCreateItems(createItems);
            result.setUpdateItems(updateItems);
            result.setDeleteItems(deleteItems);
            result.setReadFlagChangedItems(readFlagChangedItems);

            LogTimber.tag(TAG).v("Sync success. more available? %b, syncState= %s",
                    moreAvailable, EWSDebugUtils.toShortString(retSyncState));
            LogTimber.tag(TAG).v("Sync result [success:%d, failed:%d]"
                            + " C:%d, U:%d, D:%d, RF:%d",
                    boundItems.size(), failedItems.size(),
                    createItems.size(), updateItems.size(), deleteItems.size(),
                    readFlagChangedItems.size());

            // Called only on the success path; a caught exception skips it.
            downSyncAdapter.cleanUp();

        } catch (SyncRangeChangeException e) {
            // Rethrown past the common tail so run can store the lookback; the result fields below
            // stay unwritten for this case.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            resultErrorCode = EWSCommonException.handleException(e);
            ex = e;
            moreAvailable = false;
            retSyncState = syncState;
            LogTimber.tag(TAG).v("run() failed.");
        }

        // Common tail for success and caught failure, so these six fields are written in either
        // case.
        result.setErrorCode(resultErrorCode);
        result.setException(ex);
        result.setSyncClass(downSyncAdapter.getClassType());
        result.setMoreAvailable(moreAvailable);
        result.setSyncState(retSyncState);
        result.setFolderId(folderId);
    }

    /**
     * Consumes the iterator fully. Every kept change adds its id to itemIdCollection, plus its
     * unique id to the list matching its change type.
     */
    private void prepareBatchSync(
        final Iterator<ItemChange> iter,
        final ArrayList<ItemId> itemIdCollection,
        final ArrayList<String> createItems,
        final ArrayList<String> updateItems,
        final ArrayList<String> deleteItems,
        final ArrayList<String> readFlagChangedItems) throws ServiceLocalException {

        LogTimber.tag(TAG).v("prepareBatchSync()");

        while (iter.hasNext()) {
            final ItemChange itemChange = iter.next();
            final ChangeType changeType = itemChange.getChangeType();

            LogTimber.tag(TAG).v("item type: %s", changeType.toString());

            final Item item = itemChange.getItem();

            // For items the adapter accepts, the id comes from the item; otherwise it comes from
            // the change itself.
            if (downSyncAdapter.isValidItem(item)) {
                final ItemId id = item.getId();

                // check the ChangeKey of this item with database record..
                // if they're match, it means that client just update the server.

                if (changeType != ChangeType.ReadFlagChange) {
                    final boolean isSameItem = downSyncAdapter.isFilterSameChangeKey(folderRawId, id);

                    if (isSameItem) continue;
                }

                final String uniqueId = id.getUniqueId();
                // Queued for binding before the type check, so a change type outside the four
                // handled ones is still bound but appears in no id list.
                itemIdCollection.add(id);

                if (changeType == ChangeType.Create) {
                    createItems.add(uniqueId);
                } else if (changeType == ChangeType.Update) {
                    updateItems.add(uniqueId);
                } else if (changeType == ChangeType.Delete) {
                    deleteItems.add(uniqueId);
                } else if (changeType == ChangeType.ReadFlagChange) {
                    readFlagChangedItems.add(uniqueId);
                }
            } else {
                final ItemId itemId = itemChange.getItemId();
                final String uniqueId = itemId.getUniqueId();

                final boolean isDeleteAction = changeType == ChangeType.Delete;
                final boolean isReadFlagChange = changeType == ChangeType.ReadFlagChange;

                // Rejected items are still queued for binding, but only delete and read-flag
                // changes are listed; other types are logged and listed nowhere.
                itemIdCollection.add(itemId);

                if (isDeleteAction) {
                    final ItemId deleteItemId = itemChange.getItemId();
                    deleteItems.add(deleteItemId.getUniqueId());
                } else if (isReadFlagChange) {
                    readFlagChangedItems.add(uniqueId);
                } else {
                    LogTimber.tag(TAG).v("unsupported class type !");
                }
            }
        }
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }
}
