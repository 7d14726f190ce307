/*
 * Abstract base for the EWS sync adapters. It supplies defaults that subclasses override: an
 * id-only folder sync, binding items as Contact, accepting six item kinds, an id-and-attachments
 * up-sync property set, and occurrence hooks that do nothing. Subclasses still have to provide the
 * abstract members inherited from AbstractEWSSyncAdapter that are not implemented here, such as
 * prepareUpSync.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.model.EWSExtendedProperty;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

public abstract class EWSDefaultSyncAdapter extends AbstractEWSSyncAdapter {
    private static final String TAG = "EWSDownContactsSyncAdapter";
    private final EWSExtendedProperty extendedProperty;
    /**
     * Shared id-only fetch shape, so the default folder sync returns item ids and change keys
     * without any item properties.
     */
    private static final PropertySet sIdOnly = new PropertySet(BasePropertySet.IdOnly);

    public EWSDefaultSyncAdapter(EWSClassType classType) {
        super(classType);
        this.extendedProperty = EWSExtendedProperty.createProperty(classType);
    }

    @Override
    public EWSExtendedProperty getExtendedProperty() {
        return extendedProperty;
    }

    @Override
    public DownSyncFolderItemsResult createResultInstance() {
        return new DownSyncFolderItemsResult();
    }

    @Override
    public Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet props) throws Exception {
        LogTimber.tag(TAG).v("bindOneItem()");
        // The default binds every item as a Contact, so an adapter for any other item type
        // overrides this.
        return Contact.bind(service, itemId, props);
    }

    @Override
    public boolean isValidItem(Item item) {
        // Accepts contacts, contact groups, tasks, email messages, posts and appointments, and
        // rejects every other Item subclass.
        return item instanceof Contact ||
                item instanceof ContactGroup ||
                item instanceof Task ||
                item instanceof EmailMessage ||
                item instanceof PostItem ||
                item instanceof Appointment;
    }

    @Override
    public ChangeCollection<ItemChange> syncFolderItems(ExchangeService service, String folderId,
            int windowSize, String syncState) throws Exception {

        // Returns the server's changes unfiltered, with no date cutoff, unlike the calendar
        // adapter.
        return service.syncFolderItems(new FolderId(folderId), sIdOnly, null, windowSize,
                SyncFolderItemsScope.NormalItems, syncState);
    }

    @Override
    public PropertySet getUpSyncPropertySet() {
        return new PropertySet(ItemSchema.Id, ItemSchema.Attachments);
    }

    @Override
    public void batchSyncForOccurrence(ExchangeService service, DownSyncFolderItemsResult syncResult, List<Item> succeedItems) throws Exception {
    }

    @Override
    public void cleanUp() {
    }

    @Override
    public List<ItemId> createOccurrenceDeleteItems(long mailboxId, List<ItemId> succeedItems) {
        // Returns null, not an empty list, when the adapter has no occurrences to delete.
        return null;
    }

    @Override
    public List<EWSIdParam> deleteOccurrenceItem(ExchangeService service, List<ItemId> deleteIdParams) {
        // Returns null, not an empty list, and makes no server call.
        return null;
    }
}
