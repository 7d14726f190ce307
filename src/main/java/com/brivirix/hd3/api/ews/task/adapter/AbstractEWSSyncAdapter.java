/*
 * Base type for the per-class sync adapters that download and upload Exchange items. Each subclass
 * fixes an EWSClassType through the constructor and supplies the class-specific steps: folder
 * sync, single-item binding, item validation, occurrence handling, up-sync preparation, change-key
 * tracking and cleanup. The one shared operation, batchBindToItems(), binds many item ids in a
 * single request, returns the items that bound and records failures in a map the caller supplies.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.model.EWSExtendedProperty;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

public abstract class AbstractEWSSyncAdapter {
    /**
     * A fixed string, so log lines from every subclass use the same tag.
     */
    private static final String TAG = "EWSDownSyncAdapter";

    /**
     * Set once by the constructor; getClassType() is final, so subclasses cannot report another
     * type.
     */
    protected final EWSClassType classType;

    public AbstractEWSSyncAdapter(EWSClassType classType) {
        this.classType = classType;
    }

    public final EWSClassType getClassType() {
        return classType;
    }

    public abstract EWSExtendedProperty getExtendedProperty();

    public abstract DownSyncFolderItemsResult createResultInstance();

    public abstract Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet propertySet) throws Exception;

    public abstract boolean isValidItem(Item item);

    public abstract ChangeCollection<ItemChange> syncFolderItems(ExchangeService service, String folderId, int batchSize, String syncState) throws Exception;

    public abstract PropertySet getUpSyncPropertySet();

    public abstract void batchSyncForOccurrence(ExchangeService service, DownSyncFolderItemsResult result, List<Item> changedItemList) throws Exception;

    public abstract void prepareUpSync(ExchangeService service, HashMap<String, EWSItemParam> itemParamMap, ArrayList<Item> unSyncedItems);

    public abstract void cleanUp();

    public abstract List<ItemId> createOccurrenceDeleteItems(long accountId, List<ItemId> deleteItemIds);

    public abstract List<EWSIdParam> deleteOccurrenceItem(ExchangeService service, List<ItemId> deleteItems);

    /**
     * Pairs response i with itemIds.get(i), so it relies on the responses coming back in request
     * order. The returned list holds only successes, so its indices do not line up with itemIds:
     * for ids [A, B, C] with B failing, it returns the items for A and C and puts B with its error
     * into errorItems.
     */
    public final ArrayList<Item> batchBindToItems(ExchangeService service, List<ItemId> itemIds, PropertySet propertySet, Map<String, ServiceError> errorItems) throws Exception {
        LogTimber.tag(TAG).v("batchBindToItems(%d)", itemIds == null ? 0 : itemIds.size());

        ArrayList<Item> items = new ArrayList<>();

        // Null or empty input returns an empty list without contacting the server.
        if (itemIds == null || itemIds.isEmpty()) {
            LogTimber.tag(TAG).v("itemIds is empty to batch sync.");
            return items;
        }

        // Any exception from the request propagates to the caller, and nothing is added to
        // errorItems in that case.
        ServiceResponseCollection<GetItemResponse> syncResponse = service.bindToItems(itemIds, propertySet);
        ServiceResult result = syncResponse.getOverallResult();
        int itemSize = syncResponse.getCount();

        LogTimber.tag(TAG).v("requested to bind %d item(s)", itemSize);

        LogTimber.tag(TAG).v("ServerResult: " + result);

        // Loops over the response count rather than the id count.
        for (int i = 0; i < itemSize; ++i) {
            GetItemResponse getItemResponse = syncResponse.getResponseAtIndex(i);
            ServiceError errorCode = getItemResponse.getErrorCode();

            if (errorCode == ServiceError.NoError) {
                items.add(getItemResponse.getItem());
                LogTimber.tag(TAG).v("succeeded to bind. [%s]", itemIds.get(i).getUniqueId());

            } else {
                LogTimber.tag(TAG).v("failed to bind. %s [%s]", errorCode, itemIds.get(i).getUniqueId());
                EWSDebugUtils.printErrorDetails("batchBindToItems", getItemResponse.getErrorDetails());

                // The error map is optional: with null, failures are only logged. An id given
                // twice keeps only its last error.
                if (errorItems != null) {
                    errorItems.put(itemIds.get(i).getUniqueId(), errorCode);
                }
            }
        }

        return items;
    }

    public abstract void updateChangeKey(long accountId, List<ItemId> changedKeyItems);

    public abstract boolean isFilterSameChangeKey(long accountId, ItemId itemId);
}
