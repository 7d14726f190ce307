/*
 * The caller implements this interface and a Sync job drives it. onCommandPrepare decides whether
 * the add, change and delete lists may be read, and the child lists are read only when
 * isSupportChildUpSyncItem is true. onCommandExecuted closes that step, getSyncKey supplies the
 * key to send, and parseElement applies the reply. So the order is: prepare, read the lists,
 * executed, parse.
 */
package com.brivirix.hd3.api.base.job;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;

import java.util.List;

/**
 * The caller's EAS-shaped sync adapter of one folder: supplies the local changes to up-sync and
 * applies the Sync responses.
 */
public interface BaseJobSyncAdapter {
    /** Prepares a sync; returns whether the up-sync lists may be read. */
    boolean onCommandPrepare();

    List<AddElement> getAddItemList();

    List<ChangeElement> getChangeItemList();

    List<DeleteElement> getDeleteItemList();

    /** Whether occurrence (child item) changes and deletes are supported. */
    boolean isSupportChildUpSyncItem();

    /**
     * Only meaningful when isSupportChildUpSyncItem returns true; the same holds for the child
     * delete list.
     */
    List<ChangeElement> getChildChangeItemList();

    List<DeleteElement> getChildDeleteItemList();

    /** Ends the preparation step started by onCommandPrepare. */
    void onCommandExecuted();

    /** The folder's current sync state ("0" before the first sync). */
    String getSyncKey();

    /** Applies a Sync response (commands, responses, sync key); returns its status. */
    int parseElement(SyncElement element) throws Exception;
}
