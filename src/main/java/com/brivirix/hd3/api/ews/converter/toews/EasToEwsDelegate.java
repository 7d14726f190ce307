/*
 * Turns the EAS add, change and delete element lists of an upsync into EWS parameter lists.
 * Deletes are mapped to id params here. Adds and changes are logged and handed one at a time to a
 * caller-supplied ItemFactory, which builds the type-specific item. When there is nothing to send,
 * each getter returns null rather than an empty list. The constructor stores the lists by
 * reference without copying them.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;

import java.util.List;

/**
 * Delegate class for building ews objects
 */
public class EasToEwsDelegate {
    private final String tag;
    private final List<AddElement> adds;
    private final List<ChangeElement> changes;
    private final List<DeleteElement> deletes;
    private final List<ChangeElement> occurrenceChanges;
    private final List<DeleteElement> occurrenceDeletes;
    private final ItemFactory factory;

    public EasToEwsDelegate(String tag, List<AddElement> adds,
                            List<ChangeElement> changes,
                            List<DeleteElement> deletes,
                            List<ChangeElement> occurrenceChanges,
                            List<DeleteElement> occurrenceDeletes,
                            ItemFactory factory
                            ) {
        this.tag = tag;
        this.adds = adds;
        this.changes = changes;
        this.deletes = deletes;
        this.occurrenceChanges = occurrenceChanges;
        this.occurrenceDeletes = occurrenceDeletes;
        this.factory = factory;
    }

    /**
     * Collects the deletes into a new list before mapping them. Elements without a server id are
     * skipped, so the result is an empty list rather than null when every element lacks one.
     */
    public List<EWSIdParam> getDeleteParams() {
        List<DeleteElement> easElements = Lists.newArrayList();
        List<DeleteElement> tmp;

        tmp = deletes;
        if (tmp != null && !tmp.isEmpty()) {
            easElements.addAll(tmp);
        }

        tmp = getMoveToTrash();
        if (tmp != null && !tmp.isEmpty()) {
            easElements.addAll(tmp);
        }

        if (easElements.isEmpty()) return null;

        List<EWSIdParam> params = Lists.newArrayList();
        for (DeleteElement eas: easElements) {
            LogTimber.tag(tag).v("!!! UPSYNC !!! DELETE !!! \n%s", eas);

            if (eas.mServerId != null) {
                String itemId = eas.mServerId.value();
                // Only the item id is filled in; the second argument is passed as null.
                params.add(new EWSIdParam(itemId, null));
            }
        }

        return params;
    }

    private List<DeleteElement> getMoveToTrash() {
        return null;
    }

    /**
     * Output order matches the input order, and whatever the factory returns, including null, is
     * added unchanged.
     */
    public List<EWSItemParam> getAddParams() {
        List<AddElement> easElements = adds;

        if (easElements == null || easElements.isEmpty()) return null;
        List<EWSItemParam> params = Lists.newArrayList();

        for (AddElement eas: easElements) {
            LogTimber.tag(tag).v("!!! UPSYNC !!! ADD !!! \n%s", eas);
            EWSItemParam param = factory.createItemParam(eas, true);
            params.add(param);
        }

        return params;
    }

    /**
     * Copies the change elements into a fresh list so the stored list is not modified. Each
     * element is then built with isAdd set to false.
     */
    public List<EWSItemParam> getUpdateParams() {
        List<ChangeElement> easElements = Lists.newArrayList();
        List<ChangeElement> elements;

        elements = changes;
        if (elements != null && !elements.isEmpty()) {
            easElements.addAll(elements);
        }

        if (easElements.isEmpty()) return null;
        List<EWSItemParam> params = Lists.newArrayList();

        for (ChangeElement eas: easElements) {
            LogTimber.tag(tag).v("!!! UPSYNC !!! CHANGE !!! \n%s", eas);

            EWSItemParam param = factory.createItemParam(eas, false);
            params.add(param);
        }

        return params;
    }

    /**
     * The factory receives an AddElement when isAdd is true and a ChangeElement otherwise, and
     * must cast accordingly.
     */
    public interface ItemFactory {
        EWSItemParam createItemParam(Object eas, boolean isAdd);
    }
}
