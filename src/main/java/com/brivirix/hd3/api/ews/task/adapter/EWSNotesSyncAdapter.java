/*
 * Sync adapter for EWS notes folders, which binds each item as a PostItem and keeps change keys in
 * the notes repository. It adds no filtering or up-sync preparation of its own.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.NotesRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.property.complex.ItemId;

/**
 * The only state is the notes repository, which is fetched once from the domain factory.
 */
class EWSNotesSyncAdapter extends EWSDefaultSyncAdapter {

    private static final String TAG = "EWSNotesSyncAdapter";
    private final NotesRepository repository;

    /**
     * Initializes a new instance of the {@link EWSNotesSyncAdapter} class.
     * @param classType the class type
     * @param factory the domain factory.
     */
    public EWSNotesSyncAdapter(EWSClassType classType, DomainFactory factory) {
        super(classType);
        repository = factory.getNotesRepository();
    }

    /**
     * Bind one post item.
     * @param service the EWS service
     * @param itemId the item id
     * @param partSchemas the part schemas
     * @return the item
     * @throws Exception the exception
     */
    @Override
    public Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet partSchemas) throws Exception {
        LogTimber.tag(TAG).v("bindOneItem()");
        // Notes are bound as PostItem, so the server returns post-specific properties for the
        // requested schema.
        return PostItem.bind(service, itemId, partSchemas);
    }

    /**
     * Does nothing for notes.
     */
    @Override
    public void prepareUpSync(ExchangeService service, HashMap<String, EWSItemParam> changeRequestMap,
                              ArrayList<Item> upSyncCreateItemList) {

    }

    @Override
    public void updateChangeKey(long mailboxId, List<ItemId> successItemList) {
        // Converts each successful ItemId into a ServerId pair of unique id and change key, and
        // stores the whole list in one repository call.
        List<ServerId> serverIds = Lists.newArrayList();
        for (ItemId itemId : successItemList) {
            serverIds.add(new ServerId(itemId.getUniqueId(), itemId.getChangeKey()));
        }

        repository.updateChangeKey(mailboxId, serverIds);
    }

    @Override
    public boolean isFilterSameChangeKey(long mailboxKey, ItemId itemId) {
        // The decision is made by the notes repository from the item's unique id and change key.
        return repository.isFilterSameChangeKey(mailboxKey, itemId.getUniqueId(), itemId.getChangeKey());
    }
}
