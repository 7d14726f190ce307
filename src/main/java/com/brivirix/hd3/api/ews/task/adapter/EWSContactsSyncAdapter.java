/*
 * Contact sync adapter that binds items as Exchange contacts and keeps their change keys in the
 * ContactsRepository. Because change keys are stored, an item whose unique id and change key both
 * match a stored entry can be filtered out. Up-sync preparation does nothing here.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.ContactsRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ItemId;

class EWSContactsSyncAdapter extends EWSDefaultSyncAdapter {
    private static final String TAG = "EWSContactsSyncAdapter";
    private final ContactsRepository repository;

    public EWSContactsSyncAdapter(EWSClassType classType, final DomainFactory factory) {
        super(classType);
        this.repository = factory.getContactsRepository();
    }

    @Override
    public Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet props) throws Exception {
        LogTimber.tag(TAG).v("bindOneItem()");
        // Binds the item as a Contact; the other behaviour comes from EWSDefaultSyncAdapter.
        return Contact.bind(service, itemId, props);
    }

    @Override
    public void prepareUpSync(ExchangeService service, HashMap<String, EWSItemParam> changeRequestMap,
                              ArrayList<Item> updatePreparedItems) {
    }

    @Override
    public void updateChangeKey(long mailboxId, List<ItemId> successItemIds) {
        // Pairs each synced item's unique id with its current change key and writes them all to
        // the repository in one call. An empty list is passed through to the repository as is.
        List<ServerId> serverIds = Lists.newArrayList();

        for (ItemId itemId : successItemIds) {
            serverIds.add(new ServerId(itemId.getUniqueId(), itemId.getChangeKey()));
        }
        repository.updateChangeKey(mailboxId, serverIds);
    }

    @Override
    public boolean isFilterSameChangeKey(long mailboxId, ItemId item) {
        // The decision is left to the repository, which receives the mailbox id, the unique id and
        // the change key of the item.
        return repository.isFilterSameChangeKey(mailboxId, item.getUniqueId(), item.getChangeKey());
    }
}
