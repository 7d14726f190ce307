/*
 * Holds the outcome of one down-sync pass over a folder: an error code and exception, a paging
 * flag and sync state, the item class and folder id, the fetched items, the per-item errors, and
 * id lists split by kind of change. Every setter stores the reference it is given and every getter
 * returns that same reference, so lists and maps passed in stay shared with the caller and a later
 * change on either side is seen by both. Fields other than the error code start as null or false
 * until their setter runs.
 */
package com.brivirix.hd3.api.ews.task.model;

import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.IEWSTaskSyncItemResult;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.HashMap;

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.service.item.Item;

public class DownSyncFolderItemsResult implements IEWSTaskSyncItemResult,
        EWSTaskResult {
    /**
     * Starts at 65632 and keeps that value until setErrorCode is called, and the exception
     * likewise stays null unless setException is called, so neither is reset just by creating the
     * result.
     */
    private int errorCode = 65632;
    private Exception exception = null;

    /**
     * Primitive, so it reads false until set, unlike the reference fields below, which read null.
     */
    private boolean moreAvailable;
    private String syncState;
    private EWSClassType klass;
    private String folderId;
    private ArrayList<Item> succeedItems;
    /**
     * Keyed by String, with the EWS ServiceError for each entry; it is null, not empty, when never
     * set.
     */
    private HashMap<String, ServiceError> failedItems;

    /**
     * Four separate id lists let a consumer handle created, updated, deleted and read-flag-changed
     * items apart; each is null until its own setter runs.
     */
    private ArrayList<String> createItems;
    private ArrayList<String> updateItems;
    private ArrayList<String> deleteItems;
    private ArrayList<String> readFlagChangedItems;


    @Override
    public int getErrorCode() {
        return this.errorCode;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Exception getException() {
        return this.exception;
    }

    @Override
    public void setException(Exception e) {
        this.exception = e;
    }

    @Override
    public void setMoreAvailable(boolean moreAvailable) {
        this.moreAvailable = moreAvailable;
    }

    @Override
    public boolean getMoreAvailable() {
        return this.moreAvailable;
    }

    @Override
    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    @Override
    public String getSyncState() {
        return this.syncState;
    }

    @Override
    public void setSyncClass(EWSClassType klass) {
        this.klass = klass;
    }

    @Override
    public EWSClassType getSyncClass() {
        return this.klass;
    }

    @Override
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    @Override
    public String getFolderId() {
        return this.folderId;
    }

    @Override
    public void setSyncSucceedItems(ArrayList<Item> items) {
        this.succeedItems = items;
    }

    @Override
    public ArrayList<Item> getSyncSucceedItems() {
        return this.succeedItems;
    }

    @Override
    public void setSyncFailedItems(HashMap<String, ServiceError> items) {
        this.failedItems = items;
    }

    @Override
    public HashMap<String, ServiceError> getSyncFailedItems() {
        return this.failedItems;
    }

    @Override
    public void setCreateItems(ArrayList<String> itemIds) {
        this.createItems = itemIds;
    }

    @Override
    public ArrayList<String> getCreateItems() {
        return this.createItems;
    }

    @Override
    public void setUpdateItems(ArrayList<String> itemIds) {
        this.updateItems = itemIds;
    }

    @Override
    public ArrayList<String> getUpdateItems() {
        return this.updateItems;
    }

    @Override
    public void setDeleteItems(ArrayList<String> itemIds) {
        this.deleteItems = itemIds;
    }

    @Override
    public ArrayList<String> getDeleteItems() {
        return this.deleteItems;
    }

    @Override
    public void setReadFlagChangedItems(ArrayList<String> itemIds) {
        this.readFlagChangedItems = itemIds;
    }

    @Override
    public ArrayList<String> getReadFlagChangedItems() {
        return this.readFlagChangedItems;
    }
}
