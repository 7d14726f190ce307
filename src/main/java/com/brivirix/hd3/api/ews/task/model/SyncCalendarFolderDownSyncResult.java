/*
 * Extends the folder down-sync result with data about modified occurrences, reusing every base
 * field and adding three more. As in the base, each setter stores the given reference and each
 * getter returns it, and all three fields are null until set.
 */
package com.brivirix.hd3.api.ews.task.model;

import com.brivirix.hd3.api.ews.task.IEWSTaskSyncCalendarResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import microsoft.exchange.webservices.data.core.service.item.Item;

/**
 * Calendar Folder Down Sync
 *
 * Server to Local
 */
public class SyncCalendarFolderDownSyncResult extends
        DownSyncFolderItemsResult
        implements IEWSTaskSyncCalendarResult {
    /**
     * Maps each String key to a list of strings; neither the keys nor the lists are checked or
     * copied here.
     */
    private HashMap<String, List<String>> modifiedOccurrenceMap;
    private ArrayList<Item> modifiedOccurrenceItems;
    /**
     * Failures are kept as plain strings, without the ServiceError that the base failed-items map
     * carries.
     */
    private ArrayList<String> failedOccurrenceItems;

    @Override
    public void setModifiedOccurrenceMap(HashMap<String, List<String>> map) {
        this.modifiedOccurrenceMap = map;
    }

    @Override
    public HashMap<String, List<String>> getModifiedOccurrenceMap() {
        return this.modifiedOccurrenceMap;
    }

    @Override
    public void setModifiedOccurrenceItems(ArrayList<Item> items) {
        this.modifiedOccurrenceItems = items;
    }

    @Override
    public ArrayList<Item> getModifiedOccurrenceItems() {
        return this.modifiedOccurrenceItems;
    }

    @Override
    public void setSyncFailedModifiedOccurrenceItems(ArrayList<String> items) {
        this.failedOccurrenceItems = items;
    }

    @Override
    public ArrayList<String> getSyncFailedModifiedOccurrenceItems() {
        return this.failedOccurrenceItems;
    }
}
