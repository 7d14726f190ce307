/*
 * Holds the ActiveSync elements of one client sync request, split into adds, changes, deletes and
 * their occurrence-level counterparts, together with a class string. Subclasses turn these into
 * Exchange Web Services parameters by implementing the three abstract getters.
 * getEWSTaskRequestParam is the template step: it creates a request for the class string and fills
 * it with the delete, add and update parameters that the subclass supplies.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;

import java.util.List;

public abstract class AbstractEWSSyncData {
    private static String TAG = "AbstractEWSSyncData";
    private final List<AddElement> adds;
    private final List<ChangeElement> changes;
    private final List<DeleteElement> deletes;
    private final List<ChangeElement> occurrenceChanges;
    private final List<DeleteElement> occurrenceDeletes;
    /**
     * Class string handed to the EWSTaskRequestParam constructor when the request is built.
     */
    protected final String klass;

    /**
     * The lists are stored by reference, without copying or null checks, so each getter returns
     * the caller's own list and later changes to it are visible here.
     */
    public AbstractEWSSyncData(String klass,
                               List<AddElement> adds,
                               List<ChangeElement> changes,
                               List<DeleteElement> deletes,
                               List<ChangeElement> occurrenceChanges,
                               List<DeleteElement> occurrenceDeletes) {
        this.klass = klass;
        this.adds = adds;
        this.changes = changes;
        this.deletes = deletes;
        this.occurrenceChanges = occurrenceChanges;
        this.occurrenceDeletes = occurrenceDeletes;
    }

    public List<AddElement> getAdds() {
        return adds;
    }

    public List<ChangeElement> getChanges() {
        return changes;
    }

    public List<DeleteElement> getDeletes() {
        return deletes;
    }

    public List<ChangeElement> getOccurrenceChanges() {
        return occurrenceChanges;
    }

    public List<DeleteElement> getOccurrenceDeletes() {
        return occurrenceDeletes;
    }

    public abstract List<EWSIdParam> getDeleteParams();
    public abstract List<EWSItemParam>  getAddParams();
    public abstract List<EWSItemParam> getUpdateParams();


    /**
     * Each abstract getter is called exactly once, in delete, add, update order, so any work done
     * inside a subclass getter runs in that order.
     */
    public EWSTaskRequestParam getEWSTaskRequestParam() {
        LogTimber.tag(TAG).v("getEWSTaskRequestParam()");
        final EWSTaskRequestParam param = new EWSTaskRequestParam(klass);
        final List<EWSIdParam> deleteParams = this.getDeleteParams();
        final List<EWSItemParam> addParams = this.getAddParams();
        final List<EWSItemParam> updateParams = this.getUpdateParams();
        param.setDeleteParams(deleteParams);
        param.setAddParams(addParams);
        param.setUpdateParams(updateParams);
        return param;
    }
}
