/*
 * Sync adapter for EWS task folders. It binds items as Task, stores change keys in the task
 * repository, and deletes single occurrences of recurring tasks. createOccurrenceDeleteItems turns
 * the ids stored for a mailbox into ItemIds. deleteOccurrenceItem then deletes the current
 * occurrence of each one on the server and hands back those that failed.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.TasksRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.ItemId;

class EWSTasksSyncAdapter extends EWSDefaultSyncAdapter {

    private static final String TAG = "EWSTasksSyncAdapter";
    private final TasksRepository taskRepository;

    /**
     * Initializes a new instance of the {@link EWSTasksSyncAdapter} class.
     * @param classType the class type
     * @param factory the domain factory.
     */
    public EWSTasksSyncAdapter(EWSClassType classType, DomainFactory factory) {
        super(classType);
        taskRepository = factory.getTasksRepository();
    }

    /**
     * Bind one task item.
     * @param service the EWS service
     * @param itemId the item id
     * @param partSchemas the part schemas
     * @return the item
     * @throws Exception the exception
     */
    @Override
    public Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet partSchemas) throws Exception {
        LogTimber.tag(TAG).v("bindOneItem()");
        return Task.bind(service, itemId, partSchemas);
    }

    @Override
    public void prepareUpSync(ExchangeService service, HashMap<String, EWSItemParam> changeRequestMap,
                              ArrayList<Item> upSyncCreateItemList) {

    }

    @Override
    public List<ItemId> createOccurrenceDeleteItems(long mailboxKey, List<ItemId> syncDeletedItemIds) {
        // The list is built from the server ids that the task repository holds for this mailbox.
        List<String> serverIds = taskRepository.getOccurrenceDeleteItems(mailboxKey);
        List<ItemId> results = Lists.newArrayList();

        for (String serverId : serverIds) {
            try {
                results.add(new ItemId(serverId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    @Override
    public List<EWSIdParam> deleteOccurrenceItem(ExchangeService service, List<ItemId> occurrenceDeleteItemIds) {
        List<EWSIdParam> failDeleteItems = Lists.newArrayList();

        for (ItemId deleteItemId : occurrenceDeleteItemIds) {
            try {
                // Only the id is loaded, since the bind is needed just to call the occurrence
                // delete.
                Task item = Task.bind(service, deleteItemId, PropertySet.IdOnly);
                // Removes only the task's current occurrence and moves it to Deleted Items instead
                // of deleting it permanently.
                item.deleteCurrentOccurrence(DeleteMode.MoveToDeletedItems);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure at either step is collected with its unique id and change key, and the
                // loop continues with the next item.
                failDeleteItems.add(new EWSIdParam(deleteItemId.getUniqueId(), deleteItemId.getChangeKey()));
            }
        }

        // An empty list means every occurrence was deleted.
        return failDeleteItems;
    }

    @Override
    public void updateChangeKey(long mailboxId, List<ItemId> successItemList) {
        // Each successful ItemId becomes a ServerId pair, and the batch is stored in one call.
        List<ServerId> serverIds = Lists.newArrayList();
        for (ItemId itemId : successItemList) {
            serverIds.add(new ServerId(itemId.getUniqueId(), itemId.getChangeKey()));
        }

        taskRepository.updateChangeKey(mailboxId, serverIds);
    }

    @Override
    public boolean isFilterSameChangeKey(long mailboxKey, ItemId itemId) {
        // The task repository makes the decision from the item's unique id and change key.
        return taskRepository.isFilterSameChangeKey(mailboxKey, itemId.getUniqueId(), itemId.getChangeKey());
    }

}
