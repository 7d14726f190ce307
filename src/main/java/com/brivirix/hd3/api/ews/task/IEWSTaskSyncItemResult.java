/*
 * Get/set pairs a folder item sync result exposes: paging state (more-available flag and sync
 * state string), the class type and folder id synced, the items fetched, failures keyed by string
 * with their service error, and string lists for created, updated, deleted and read-flag-changed
 * entries.
 */
package com.brivirix.hd3.api.ews.task;

import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.HashMap;

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.service.item.Item;

public interface IEWSTaskSyncItemResult {

    /**
     * Paired with the sync state below, this lets a caller request the next batch of an EWS folder
     * sync.
     */
    void setMoreAvailable(boolean moreAvailable);

    boolean getMoreAvailable();

    void setSyncState(String syncState);

    String getSyncState();

    void setSyncClass(EWSClassType classType);

    EWSClassType getSyncClass();

    void setFolderId(String folderId);

    String getFolderId();

    void setSyncSucceedItems(ArrayList<Item> syncSucceedItems);

    ArrayList<Item> getSyncSucceedItems();

    void setSyncFailedItems(HashMap<String, ServiceError> syncFailedItems);

    HashMap<String, ServiceError> getSyncFailedItems();

    void setCreateItems(ArrayList<String> createItems);

    ArrayList<String> getCreateItems();

    void setUpdateItems(ArrayList<String> updateItems);

    ArrayList<String> getUpdateItems();

    void setDeleteItems(ArrayList<String> deleteItems);

    ArrayList<String> getDeleteItems();

    void setReadFlagChangedItems(ArrayList<String> readFlagChangedItems);

    ArrayList<String> getReadFlagChangedItems();

}
