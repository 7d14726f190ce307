/*
 * Builds an EAS Sync response for one collection out of the results of up to three EWS tasks: an
 * up-sync, a down-sync and an availability result. The shared header values (sync key, status,
 * collection id, more-available) come from the first non-null result, in the order down-sync, then
 * up-sync, then availability. Subclasses supply the class and the command and response arrays.
 * getSyncElement calls every getter once and assembles the values into a Sync element holding a
 * single Collection. The four fields are set only in the constructor and are only read afterwards.
 */
package com.brivirix.hd3.api.ews.converter.toeas;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionIdElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CommandsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.MoreAvailableElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ResponsesElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncKeyElement;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.model.EASVersion;

public abstract class AbstractEasSyncData {

    private final static String TAG = "AbstractEasSyncData";

    /**
     * Any of the three results may be null. Every header getter below checks them in the same
     * order: down-sync, up-sync, availability.
     */
    protected final EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult;
    protected final DownSyncFolderItemsResult downSyncResult;
    protected final EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult;
    protected final EASVersion easVersion;

    public AbstractEasSyncData(EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult, DownSyncFolderItemsResult downSyncResult, EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult, EASVersion easVersion) {
        this.upSyncResult = upSyncResult;
        this.downSyncResult = downSyncResult;
        this.availabilityItemsResult = availabilityItemsResult;
        this.easVersion = easVersion;
    }

    /**
     * Takes the sync state of the first non-null result. When all three results are null, it
     * throws the exception from NPDebug.shouldNotBeHere instead of building a key from null.
     */
    public SyncKeyElement getSyncKey() {
        String syncKey;

        if (downSyncResult != null) {
            syncKey = downSyncResult.getSyncState();
        } else if (upSyncResult != null) {
            syncKey = upSyncResult.getSyncState();
        } else {
            if (availabilityItemsResult == null) {
                throw NPDebug.shouldNotBeHere();
            }
            syncKey = availabilityItemsResult.getSyncState();
        }

        return SyncKeyElement.createInstance(syncKey);
    }

    /**
     * Status is binary: an error code of 0 maps to SUCCESS, and any other code maps to
     * PROTOCOL_ERROR. For example, a down-sync result with error code 0 gives SUCCESS even if the
     * up-sync result reports an error, because the down-sync result is checked first.
     */
    public StatusElement getStatus() {
        String status;
        int errorCode;
        if (downSyncResult != null) {
            errorCode = downSyncResult.getErrorCode();
        } else if (upSyncResult != null) {
            errorCode = upSyncResult.getErrorCode();
        } else  {
            // In this fallback branch the availability result must carry a sync state; a null
            // state is treated as unreachable and throws.
            if (availabilityItemsResult.getSyncState() == null) {
                throw NPDebug.shouldNotBeHere();
            }
            errorCode = availabilityItemsResult.getErrorCode();
        }

        status = StatusElement.SUCCESS.value();
        if (errorCode != 0) {
            status = StatusElement.PROTOCOL_ERROR.value();
        }

        return StatusElement.createInstance(status);
    }

    public CollectionIdElement getCollectionId() {
        String collectionId;
        if (downSyncResult != null) {
            collectionId = downSyncResult.getFolderId();
        } else if (upSyncResult != null) {
            collectionId = upSyncResult.getFolderId();
        } else  {
            if (availabilityItemsResult.getSyncState() == null) {
                throw NPDebug.shouldNotBeHere();
            }
            collectionId = availabilityItemsResult.getFolderId();
        }

        return CollectionIdElement.createInstance(collectionId);
    }

    public  MoreAvailableElement getMoreAvailable() {
        boolean moreAvailable;
        if (downSyncResult != null) {
            moreAvailable = downSyncResult.getMoreAvailable();
        } else if (upSyncResult != null) {
            // Only a down-sync result can report more pending items, so up-sync and availability
            // results always give false.
            moreAvailable = false;
        } else  {
            if (availabilityItemsResult.getSyncState() == null) {
                throw NPDebug.shouldNotBeHere();
            }
            moreAvailable = false;
        }

        // When false, this returns null instead of an element, so no MoreAvailable value is passed
        // to the collection.
        return moreAvailable ? MoreAvailableElement.createInstance() : null;
    }

    /**
     * Each of these hooks may return null, meaning there is nothing of that kind; getSyncElement
     * relies on null, not emptiness, to decide which containers to build.
     */
    public abstract ClassElement getSyncClass();

    public abstract AddElement[] getCommandAdds();

    public abstract DeleteElement[] getCommandDeletes();

    public abstract SoftDeleteElement[] getCommandSoftDeletes();

    public abstract ChangeElement[] getCommandChanges();

    public abstract AddElement[] getResponseAdds();

    public abstract DeleteElement[] getResponseDeletes();

    public abstract SoftDeleteElement[] getResponseSoftDeletes();

    public abstract ChangeElement[] getResponseUpdates();

    /**
     * The getters are called in this fixed order, and every value is read once before any element
     * is built.
     */
    public SyncElement getSyncElement() {
        LogTimber.tag(TAG).v("getSyncElement()");

        ClassElement klass = getSyncClass();
        SyncKeyElement syncKey = getSyncKey();
        CollectionIdElement collectionId = getCollectionId();
        StatusElement status = getStatus();
        MoreAvailableElement moreAvailable = getMoreAvailable();
        AddElement[] cmdAdd = getCommandAdds();
        DeleteElement[] cmdDelete = getCommandDeletes();
        SoftDeleteElement[] cmdSoftDelete = getCommandSoftDeletes();
        ChangeElement[] cmdChange = getCommandChanges();
        AddElement[] resAdd = getResponseAdds();
        DeleteElement[] resDelete = getResponseDeletes();
        SoftDeleteElement[] resSoftDelete = getResponseSoftDeletes();
        ChangeElement[] resChange = getResponseUpdates();

        CommandsElement commands = null;
        // Commands is built when at least one of the four arrays is non-null. An empty array
        // counts as present, so an empty array alone still produces a Commands element.
        if ((cmdAdd != null) || (cmdDelete != null)
                || (cmdSoftDelete != null) || (cmdChange != null)) {
            commands = CommandsElement.createInstance(cmdAdd, cmdDelete, cmdSoftDelete, cmdChange, null);
        }
        ResponsesElement response = null;
        if ((resAdd != null) || (resChange != null)
                || (resDelete != null) || (resSoftDelete != null)) {
            // The argument order here differs from Commands: the second slot receives null, and
            // changes come before deletes.
            response = ResponsesElement.createInstance(resAdd, null, resChange, resDelete, resSoftDelete);
        }

        CollectionElement collection = CollectionElement.createInstance(klass, syncKey, collectionId, status, moreAvailable, commands, response);

        // The single collection is wrapped in an array because the Sync element takes a list of
        // collections.
        return SyncElement.createInstance(new CollectionElement[]{collection});
    }
}
