/*
 * Downloads calendar changes from an Exchange folder for one mailbox and drops appointments that
 * ended before a cutoff 14 days in the past. syncFolderItems asks the server only for the id,
 * start, end and appointment type of each changed item. A recurring master whose own end falls
 * before the cutoff is fetched again with its recurrence data, and it is kept if its last
 * occurrence still reaches past the cutoff. batchSyncForOccurrence takes items that have already
 * been bound and collects the modified occurrences of each series. It binds them in one batch,
 * falling back to one item at a time, and stores them on the SyncCalendarFolderDownSyncResult
 * built by createResultInstance.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSItemUtils;
import com.brivirix.hd3.api.ews.model.EWSExtendedProperty;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.SyncCalendarFolderDownSyncResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.SyncRangeChangeException;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfoCollection;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.joda.time.DateTime;

class EWSCalendarSyncAdapter extends EWSDefaultSyncAdapter {

    private static final String TAG = "EWSDownCalendarSyncAdapter";

    private final EWSExtendedProperty extendedProperty;
    private final MailboxRepository mailboxRepository;
    private final AccountRepository accountRepository;
    private final CalendarRepository calendarRepository;
    private final MailboxEntity mailbox;
    /**
     * Looked up once in the constructor from the mailbox's account key; it is used only to build
     * SyncRangeChangeException.
     */
    private final AccountEntity account;
    private final DomainFactory factory;

    /**
     * Shared by every instance and used as the fetch shape for syncFolderItems, so each change
     * carries just the Start, End and AppointmentType values that the cutoff test reads.
     */
    private static final PropertySet sIdPropertySets = new PropertySet(BasePropertySet.IdOnly);
    /**
     * Used only to rebind recurring masters whose own End is before the cutoff, so their
     * LastOccurrence can decide whether they are kept.
     */
    private static final PropertySet sRecurrencePropertySets = new PropertySet(BasePropertySet.IdOnly);

    static {
        // An exception here is printed and swallowed, so class loading still succeeds but a set
        // may lack the properties after the one that failed.
        try {
            sIdPropertySets.add(AppointmentSchema.Start);
            sIdPropertySets.add(AppointmentSchema.End);
            sIdPropertySets.add(AppointmentSchema.AppointmentType);

            sRecurrencePropertySets.add(AppointmentSchema.Recurrence);
            sRecurrencePropertySets.add(AppointmentSchema.FirstOccurrence);
            sRecurrencePropertySets.add(AppointmentSchema.LastOccurrence);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public EWSCalendarSyncAdapter(EWSClassType classType, MailboxEntity mailbox, final DomainFactory factory) {
        super(classType);
        this.mailbox = mailbox;
        this.accountRepository = factory.getAccountRepository();
        this.extendedProperty = EWSExtendedProperty.createProperty(classType);
        this.mailboxRepository = factory.getMailboxRepository();
        this.account = accountRepository.getAccount(mailbox.getAccountKey());
        this.factory = factory;
        this.calendarRepository = factory.getCalendarRepository();
    }

    @Override
    public EWSExtendedProperty getExtendedProperty() {
        return extendedProperty;
    }

    @Override
    public DownSyncFolderItemsResult createResultInstance() {
        return new SyncCalendarFolderDownSyncResult();
    }

    @Override
    public Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet props) throws Exception {
        LogTimber.tag(TAG).v("bindCalendarItem()");
        return Appointment.bind(service, itemId, props);
    }

    @Override
    public PropertySet getUpSyncPropertySet() {
        // Extends the default up-sync set with ICalUid, next to the id and attachments.
        return new PropertySet(ItemSchema.Id, AppointmentSchema.ICalUid, ItemSchema.Attachments);
    }

    @Override
    public ChangeCollection<ItemChange> syncFolderItems(ExchangeService service, String mailboxServerId,
            int windowSize, String syncState)  throws Exception {
        ChangeCollection<ItemChange> changes;

        LogTimber.v("windowSize:%d", windowSize);

        // ignore sync-lookback
        Date cutoff = getSyncRange();

        // The full server response is kept in changes, because its sync state and more-changes
        // flag are copied to the filtered collection at the end.
        changes = service.syncFolderItems(new FolderId(mailboxServerId), sIdPropertySets, null, windowSize,
                SyncFolderItemsScope.NormalItems, syncState);

        // getSyncRange returns null only when lookback is 0; in that case the server response is
        // returned as is, including changes without an item id.
        if (cutoff == null) {
            return changes;
        }

        // Holds recurring masters whose End is before the cutoff, keyed by item id, until they are
        // rebound with recurrence data.
        Map<ItemId, ItemChange> recurrenceItemsChanges = Maps.newHashMap();
        ChangeCollection<ItemChange> newChange = new ChangeCollection<>();

        for (ItemChange change : changes) {
            // Changes with no item id are left out of the filtered result entirely.
            if (change.getItemId() == null) {
                continue;
            }

            Item item = change.getItem();
            if (item instanceof Appointment) {
                Appointment appointment = (Appointment) item;
                AppointmentType appointmentType = null;
                try {
                    // If reading the type throws, appointmentType stays null, so the appointment
                    // is not treated as a recurring master and is dropped when its End is before
                    // the cutoff.
                    appointmentType = appointment.getAppointmentType();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Worked case with a cutoff of now minus 14 days: an End 3 days ago is kept, a
                // single appointment that ended 20 days ago is dropped, and a recurring master
                // with an End 20 days ago is deferred to the map.
                if (appointment.getEnd() != null) {
                    if (cutoff.before(appointment.getEnd())) {
                        newChange.add(change);
                    } else if (appointment.getEnd() != null && cutoff.after(appointment.getEnd())) {
                        if (appointmentType == AppointmentType.RecurringMaster) {
                            recurrenceItemsChanges.put(change.getItemId(), change);
                        }
                    }

                } else {
                    // An appointment with no End cannot be compared, so it is kept.
                    newChange.add(change);
                }

            } else {
                // Non-appointment items in the folder are kept without a date check.
                newChange.add(change);
            }
        }

        if (!recurrenceItemsChanges.isEmpty()) {
            Set<ItemId> keySets = recurrenceItemsChanges.keySet();
            List<ItemId> itemIds = Lists.newArrayList();
            // Copies the deferred ids into a list for the batch bind and skips any null key.
            for (ItemId eachId : keySets) {
                if (eachId == null) {
                    continue;
                }
                itemIds.add(eachId);
            }

            // A single batch request fetches Recurrence, FirstOccurrence and LastOccurrence for
            // every deferred master.
            ArrayList<Item> batchItems = batchBindToItems(service, itemIds,
                    sRecurrencePropertySets, null);
            for (Item item : batchItems) {
                if (item instanceof Appointment) {
                    Appointment appointment = (Appointment) item;
                    // The bound item's id is used to find the original change, so the change
                    // object added below is the one the server first returned.
                    ItemChange change = recurrenceItemsChanges.get(item.getId());
                    if (change == null || change.getItemId() == null) {
                        continue;
                    }
                    OccurrenceInfo lastOccurrence = appointment.getLastOccurrence();

                    // A master without a LastOccurrence, for example a series with no end, is
                    // kept.
                    if (lastOccurrence == null) {
                        newChange.add(change);
                        continue;
                    }


                    if (lastOccurrence.getEnd() != null) {
                        // The series is kept when its last instance ends after the cutoff. For
                        // example, a weekly series that started two months ago and ends next month
                        // survives even though its own End is older than the cutoff.
                        if (cutoff.before(lastOccurrence.getEnd())) {
                            newChange.add(change);
                        }
                    } else {
                        newChange.add(change);
                    }
                }
            }
        }

        // The sync state of the unfiltered response is carried over, so the next call continues
        // after the dropped items as well and does not return them again.
        newChange.setSyncState(changes.getSyncState());
        newChange.setMoreChangesAvailable(changes.getMoreChangesAvailable());

        return newChange;
    }

    @Override
    public void prepareUpSync(ExchangeService service, HashMap<String, EWSItemParam> changeRequestMap,
            ArrayList<Item> updatePreparedItems) {
    }

    @Override
    public void updateChangeKey(long mailboxId, List<ItemId> successItemIds) {
    }

    /**
     * Returns false, so calendar items are never skipped on a matching change key.
     */
    @Override
    public boolean isFilterSameChangeKey(long mailboxId, ItemId item) {
        return false;
    }

    /**
     * Throws SyncRangeChangeException with the account and mailbox when a sync state already
     * exists and currentLookback differs from the mailbox's stored lookback. With an empty sync
     * state or an equal lookback, it returns without doing anything.
     */
    private void updateLastSyncLookback(String syncState, int currentLookback) throws SyncRangeChangeException {
        boolean match = false;

        if (!TextUtils.isEmpty(syncState) && mailbox.getLastSyncLookback() != currentLookback) {
            if (currentLookback == 6 && mailbox.getLastSyncLookback() != 6) {
                match = true;
            } else if (currentLookback != mailbox.getLastSyncLookback()) {
                match = true;
            }

            if (match) {
                // 전체 다시 sync 해야 혹은 계정을 다시 추가해서 해야하는 것으로 판단한다.
                throw new SyncRangeChangeException(account, mailbox);
            }

            mailboxRepository.updateLastSyncLookback(mailbox, currentLookback);
            mailbox.setLastSyncLookback(currentLookback);
        }
    }

    /**
     * Casts syncResult to SyncCalendarFolderDownSyncResult for the setters at the end, so it
     * relies on the result coming from createResultInstance; any other type throws
     * ClassCastException.
     */
    @Override
    public void batchSyncForOccurrence(ExchangeService service, DownSyncFolderItemsResult syncResult, List<Item> succeedItems) throws Exception {
        LogTimber.tag(TAG).v("Calendar's occurrence process.");

        HashMap<String, List<String>> modifiedIdMap = new HashMap<>();
        ArrayList<ItemId> modifiedItemIds = new ArrayList<>();
        // Fills both collections in place: a map from each master's unique id to its modified
        // occurrence ids, and a flat list of those occurrence ItemIds for binding.
        prepareBatchSyncForModifiedOccurrence(succeedItems, modifiedIdMap, modifiedItemIds);

        // Occurrence item download.
        ArrayList<Item> modifiedSucceedItems;
        ArrayList<String> modifiedFailedItems = new ArrayList<>();
        try {
            // One batch call fetches the first-class properties of every modified occurrence at
            // once.
            modifiedSucceedItems = EWSItemUtils.batchBindToItems(service, modifiedItemIds, PropertySet.FirstClassProperties, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");

            // If the batch throws, anything it returned is discarded and each id is bound
            // separately through bindOneItem, which uses Appointment.bind.
            modifiedSucceedItems = new ArrayList<>();

            for (ItemId itemId : modifiedItemIds) {
                try {
                    Item item = bindOneItem(service, itemId, PropertySet.FirstClassProperties);
                    modifiedSucceedItems.add(item);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                    LogTimber.tag(TAG).v("unrecoverable exception. skip.");
                    // Only the unique id of an occurrence that failed to bind is kept, so the
                    // result can report it without stopping the other occurrences.
                    modifiedFailedItems.add(itemId.getUniqueId());
                }
            }
        }

        LogTimber.tag(TAG).v("Occurrence info: %d [succeed=%d, failed=%d]", modifiedItemIds.size(),
                modifiedSucceedItems.size(), modifiedFailedItems.size());

        ((SyncCalendarFolderDownSyncResult) syncResult).setModifiedOccurrenceMap(modifiedIdMap);
        ((SyncCalendarFolderDownSyncResult) syncResult).setModifiedOccurrenceItems(modifiedSucceedItems);
        ((SyncCalendarFolderDownSyncResult) syncResult).setSyncFailedModifiedOccurrenceItems(modifiedFailedItems);
    }

    /**
     * Items that are not appointments, and appointments without modified occurrences, add nothing.
     * A master that appears twice replaces its earlier map entry, but its occurrence ids are added
     * to the flat list twice.
     */
    private void prepareBatchSyncForModifiedOccurrence(List<Item> succeedItems, HashMap<String, List<String>> modifiedMap,
                                                       List<ItemId> modifiedItemIds) throws Exception {
        LogTimber.tag(TAG).v("prepareBatchSyncForModifiedOccurrence()");
        for (Item item : succeedItems) {
            if (!(item instanceof Appointment)) {
                continue;
            }

            Appointment appointment = (Appointment) item;
            OccurrenceInfoCollection modifieds = appointment.getModifiedOccurrences();

            if (modifieds != null && modifieds.getCount() > 0) {
                List<String> modifiedItemUniqueIds = Lists.newArrayList();
                List<OccurrenceInfo> modifiedItemIdList = modifieds.getItems();
                for (OccurrenceInfo info : modifiedItemIdList) {
                    ItemId itemId = info.getItemId();
                    modifiedItemIds.add(itemId);
                    modifiedItemUniqueIds.add(itemId.getUniqueId());
                }
                modifiedMap.put(appointment.getId().getUniqueId(), modifiedItemUniqueIds);
            }
        }
    }

    /**
     * lookback is fixed at 4, so the switch takes case 4 and returns now minus 1209600000 ms,
     * which is 14 × 86400000 ms.
     */
    private Date getSyncRange() {
        // fixed lookback: 2 weeks
        int lookback = 4;
        if (lookback == 0) {
            return null;
        }

        // 1 day, 3 days, 1 week, 2 weeks, 1/3/6 months; 1 week otherwise
        switch (lookback) {
            case 1:
                return new Date(System.currentTimeMillis() - 86400000L);
            case 2:
                return new Date(System.currentTimeMillis() - 259200000L);
            case 3:
                return new Date(System.currentTimeMillis() - 604800000L);
            case 4:
                return new Date(System.currentTimeMillis() - 1209600000L);
            case 5:
                // The month cases subtract calendar months with Joda-Time instead of a fixed count
                // of milliseconds, so the length of each month is taken into account.
                return new DateTime().toDateTime().minusMonths(1).toDate();
            case 6:
                return new DateTime().toDateTime().minusMonths(3).toDate();
            case 7:
                return new DateTime().toDateTime().minusMonths(6).toDate();
            default:
                return new Date(System.currentTimeMillis() - 604800000L);
        }
    }
}
