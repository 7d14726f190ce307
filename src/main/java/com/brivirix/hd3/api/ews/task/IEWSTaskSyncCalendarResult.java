/*
 * Accessors a calendar sync result exposes for modified recurring occurrences: a map from strings
 * to string lists, the occurrence items themselves, and the strings recorded for occurrences whose
 * sync failed.
 */
package com.brivirix.hd3.api.ews.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import microsoft.exchange.webservices.data.core.service.item.Item;

public interface IEWSTaskSyncCalendarResult {
    void setModifiedOccurrenceMap(HashMap<String, List<String>> modifiedOccurrenceMap);

    HashMap<String, List<String>> getModifiedOccurrenceMap();

    void setModifiedOccurrenceItems(ArrayList<Item> modifiedOccurrenceItems);

    ArrayList<Item> getModifiedOccurrenceItems();

    void setSyncFailedModifiedOccurrenceItems(ArrayList<String> syncFailedModifiedOccurrenceItems);

    ArrayList<String> getSyncFailedModifiedOccurrenceItems();
}
