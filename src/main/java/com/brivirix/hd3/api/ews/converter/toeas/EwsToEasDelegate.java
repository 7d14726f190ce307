/*
 * Turns EWS up-sync and down-sync task results into EAS AirSync element arrays for one collection
 * class. Down-sync results become server-to-client Commands. For adds and changes, each id in the
 * create or update list is matched against the succeeded items, and each item found is converted
 * through the ItemFactory callback. Delete ids become Delete elements directly. Up-sync results
 * become per-item Responses with a SUCCESS or PROTOCOL_ERROR status for the client's adds, updates
 * and deletes. The public getters return null rather than an empty array when there is nothing to
 * report, except getResponseSoftDeletes, which always returns an empty array. Results are read
 * again on every call, and the delegate keeps no mutable state of its own.
 */
package com.brivirix.hd3.api.ews.converter.toeas;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSStoredParam;
import com.brivirix.hd3.domain.model.ServerId;

import java.util.ArrayList;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ItemId;

public class EwsToEasDelegate {

    /**
     * Returned as the sync class and also used as the class value written into every AddElement.
     */
    private final ClassElement classElement;
    private final EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult;
    private final DownSyncFolderItemsResult downSyncResult;
    /**
     * The callback that builds each item's application data; only createAddElement(Item) and
     * createChangeElement(Item) call it.
     */
    private final ItemFactory factory;
    private final String tag;

    public EwsToEasDelegate(ClassElement classElement, String tag, ItemFactory factory,
                            EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult, DownSyncFolderItemsResult downSyncResult) {
        this.factory = factory;
        this.classElement = classElement;
        this.tag = tag;
        this.upSyncResult = upSyncResult;
        this.downSyncResult = downSyncResult;
    }

    /**
     * Searches the list linearly for the item whose unique id equals itemId, so each lookup costs
     * one pass over the succeeded items. An item whose id cannot be read is logged and skipped.
     * Null is returned when nothing matches.
     */
    private Item findEWSItem(ArrayList<Item> success, String itemId) {
        for (Item it : success) {
            try {
                if (!itemId.equals(it.getId().getUniqueId())) {
                    continue;
                }
                return it;
            } catch (ServiceLocalException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public ClassElement getSyncClass() {
        return classElement;
    }

    public AddElement[] getCommandAdds() {
        // Adds to send to the client come only from a down-sync.
        if (downSyncResult == null) {
            return null;
        }


        List<AddElement> result = Lists.newArrayList();
        ArrayList<String> itemIds = downSyncResult.getCreateItems();
        ArrayList<Item> success = downSyncResult.getSyncSucceedItems();

        if (itemIds != null && !itemIds.isEmpty()) {
            for (String itemId : itemIds) {
                // An id with no matching succeeded item is skipped without an element. A null
                // element means conversion threw, and it is skipped too, so the result can be
                // shorter than the create list.
                Item item = findEWSItem(success, itemId);
                if (item != null) {
                    AddElement element = createAddElement(item);
                    if (element != null) {
                        result.add(element);
                    }
                }
            }
        }

        // Returns null instead of an empty array so that getSyncElement builds no Commands for a
        // sync with no adds.
        if (!result.isEmpty())
            return result.toArray(new AddElement[0]);
        else
            return null;
    }

    public DeleteElement[] getCommandDeletes() {
        if (downSyncResult == null) {
            return null;
        }

        List<DeleteElement> result = Lists.newArrayList();
        ArrayList<String> itemIds = downSyncResult.getDeleteItems();

        if (itemIds != null && !itemIds.isEmpty()) {
            for (String itemId : itemIds) {
                // Deletes need no item lookup; each id in the delete list becomes a ServerId
                // without a change key.
                result.add(DeleteElement.createInstance(new ServerId(itemId)));
            }
        }

        if (!result.isEmpty())
            return result.toArray(new DeleteElement[0]);
        else
            return null;
    }

    /**
     * Sync Commands
     */
    public SoftDeleteElement[] getCommandSoftDeletes() {
        // @TODO: 수정 필요
        return null;
    }

    /**
     * Follows the same steps as getCommandAdds but uses the update list and builds Change
     * elements.
     */
    public ChangeElement[] getCommandChanges() {
        if (downSyncResult == null) {
            return null;
        }

        List<ChangeElement> result = Lists.newArrayList();
        ArrayList<String> itemIds = downSyncResult.getUpdateItems();
        ArrayList<Item> success = downSyncResult.getSyncSucceedItems();

        if (itemIds != null && !itemIds.isEmpty()) {
            for (String itemId : itemIds) {
                Item item = findEWSItem(success, itemId);
                if (item != null) {
                    ChangeElement element = createChangeElement(item);
                    if (element != null) {
                        result.add(element);
                    }
                }
            }
        }

        if (!result.isEmpty())
            return result.toArray(new ChangeElement[0]);
        else
            return null;
    }

    /**
     * Sync Response
     */
    public AddElement[] getResponseAdds() {
        // Responses describe the outcome of changes the client sent, so they come only from an
        // up-sync.
        if (upSyncResult == null) {
            return null;
        }

        List<AddElement> result = Lists.newArrayList();
        ArrayList<EWSStoredParam> params = upSyncResult.getAddSuccess();
        ArrayList<String> failedIds = upSyncResult.getAddFailed();

        if (params != null && !params.isEmpty()) {
            // Successful adds are listed before failed ones. For example, one success and two
            // failures give three AddElements: the success first, with its server id, change key
            // and client id, then two PROTOCOL_ERROR entries that carry only the client id.
            for (EWSStoredParam param : params) {
                LogTimber.tag(tag).v("getResponseAdds(success) : %s", param.toString());
                result.add(createAddElement(param));
            }
        }

        if (failedIds != null && !failedIds.isEmpty()) {
            for (String failedId : failedIds) {
                LogTimber.tag(tag).v("getResponseAdds(failed) : %s", failedId);
                // A failed add has no server-side item, so only the client id string is available
                // to return.
                result.add(createAddElement(failedId));
            }
        }

        if (!result.isEmpty())
            return result.toArray(new AddElement[0]);
        else
            return null;
    }

    /**
     * Only failed deletes are reported, each with PROTOCOL_ERROR status. Deletes that succeeded
     * produce no element, so an up-sync whose deletes all succeeded gives null.
     */
    public DeleteElement[] getResponseDeletes() {
        if (upSyncResult == null) {
            return null;
        }

        List<DeleteElement> result = Lists.newArrayList();
        ArrayList<EWSIdParam> failedParams = upSyncResult.getDeleteFailed();

        if (failedParams != null && !failedParams.isEmpty()) {
            for (EWSIdParam param : failedParams) {
                LogTimber.tag(tag).v("getResponseDeletes(failed) : %s", param.getItemId());
                DeleteElement element = createDeleteElement(param.getItemId(), StatusElement.PROTOCOL_ERROR.value());
                if (element != null) {
                    result.add(element);
                }
            }
        }

        if (!result.isEmpty())
            return result.toArray(new DeleteElement[0]);
        else
            return null;
    }

    /**
     * Always returns a non-null, empty array.
     */
    public SoftDeleteElement[] getResponseSoftDeletes() {
        // @TODO: 수정 필요
        return new SoftDeleteElement[0];
    }

    /**
     * Successful updates are listed first with SUCCESS status, and failed updates follow with
     * PROTOCOL_ERROR. Both keep the item id and change key.
     */
    public ChangeElement[] getResponseUpdates() {
        if (upSyncResult == null) {
            return null;
        }

        List<ChangeElement> result = Lists.newArrayList();
        ArrayList<EWSStoredParam> successParams = upSyncResult.getUpdateSuccess();
        ArrayList<EWSIdParam> failedParams = upSyncResult.getUpdateFailed();

        if (successParams != null && !successParams.isEmpty()) {
            for (EWSStoredParam param : successParams) {
                LogTimber.tag(tag).v("getResponseUpdates(success) : %s", param.toString());
                ChangeElement element = createChangeElement(param, StatusElement.SUCCESS.value());
                if (element != null) {
                    result.add(element);
                }
            }
        }

        if (failedParams != null && !failedParams.isEmpty()) {
            for (EWSIdParam param : failedParams) {
                LogTimber.tag(tag).v("getResponseUpdates(failed) : %s", param.getItemId());
                ChangeElement element = createChangeElement(param, StatusElement.PROTOCOL_ERROR.value());
                if (element != null) {
                    result.add(element);
                }
            }
        }

        if (!result.isEmpty())
            return result.toArray(new ChangeElement[0]);
        else
            return null;
    }

    /**
     * The status goes in the third argument here but in the fourth in the EWSIdParam overload
     * below.
     */
    private ChangeElement createChangeElement(EWSStoredParam param, String status) {
        return ChangeElement.createInstance(
                new ServerId(param.getItemId(), param.getChangeKey()),
                null, status, null);
    }


    private ChangeElement createChangeElement(EWSIdParam param, String status) {
        return ChangeElement.createInstance(new ServerId(param.getItemId(), param.getChangeKey()),
                null, null, status);
    }

    /**
     * Builds the ServerId from the id alone, with no change key.
     */
    private DeleteElement createDeleteElement(String serverId, String status) {
        return DeleteElement.createInstance(new ServerId(serverId), null, status);
    }

    /**
     * A successful add carries the server id with its change key together with the client id,
     * which links the new server item to the client's entry.
     */
    private AddElement createAddElement(EWSStoredParam param) {
        return AddElement.createInstance(getSyncClass().value(),
                new ServerId(param.getItemId(), param.getChangeKey()),
                param.getClientId(),
                StatusElement.SUCCESS.value(),
                null, false);
    }

    private AddElement createAddElement(String failedClientId) {
        return AddElement.createInstance(getSyncClass().value(),
                null, failedClientId,
                StatusElement.PROTOCOL_ERROR.value(),
                null, false);
    }

    /**
     * Builds a full Add from a downloaded item. If the factory or the id lookup throws, the stack
     * trace is printed and null is returned, and callers drop it. Null application data from the
     * factory still gives an element.
     */
    private AddElement createAddElement(Item item) {
        AddElement element = null;
        try {
            ApplicationDataElement applicationData = factory.createApplicationDataFrom(item);
            ItemId itemId = item.getId();

            element = AddElement.createInstance(
                    true,
                    getSyncClass().value(),
                    new ServerId(itemId.getUniqueId(), itemId.getChangeKey()),
                    null,
                    applicationData,
                    false,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return element;
    }


    private ApplicationDataElement createApplicationDataFrom(ServiceError error) {
        // @TODO: 수정 필요
        ApplicationDataElement.ContactsProperties properties = ApplicationDataElement.ContactsProperties.createInstance(
                null);

        ApplicationDataElement applicationData = ApplicationDataElement.createInstance(properties,
                null, String.valueOf(1));

        return applicationData;
    }

    private ChangeElement createChangeElement(String itemId, ServiceError serviceError) {
        // @TODO: 수정 필요
        ChangeElement element = null;
        return element;
    }

    /**
     * Mirrors createAddElement(Item): exceptions are printed and turned into a null return, which
     * getCommandChanges then skips.
     */
    private ChangeElement createChangeElement(Item item) {
        ChangeElement element = null;
        ApplicationDataElement applicationDataElement = null;
        try {
            ItemId itemId = item.getId();
            applicationDataElement = factory.createApplicationDataFrom(item);

            element = ChangeElement.createInstance(
                    new ServerId(itemId.getUniqueId(), itemId.getChangeKey()), applicationDataElement);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return element;
    }

    /**
     * Implemented by each class-specific converter to map one EWS item to EAS application data. It
     * may throw or return null, and the delegate handles both.
     */
    public interface ItemFactory {
        ApplicationDataElement createApplicationDataFrom(Item item) throws Exception;
    }
}
