/*
 * Groups one request's work for a single class name: the ids to delete, and the full item params
 * to add and to update.
 */
package com.brivirix.hd3.api.ews.task.model;

import java.util.List;

public class EWSTaskRequestParam {
    /**
     * Fixed at construction; the three lists are null until their setters run and are stored by
     * reference.
     */
    private final String klass;

    private List<EWSIdParam> deleteParams;
    private List<EWSItemParam> addParams;
    private List<EWSItemParam> updateParams;

    public EWSTaskRequestParam(final String klass) {
        this.klass = klass;
    }

    public void setDeleteParams(List<EWSIdParam> params) {
        this.deleteParams = params;
    }

    public List<EWSIdParam> getDeleteParams() {
        return this.deleteParams;
    }

    public void setAddParams(List<EWSItemParam> params) {
        this.addParams = params;
    }

    public List<EWSItemParam> getAddParams() {
        return this.addParams;
    }

    public void setUpdateParams(List<EWSItemParam> params) {
        this.updateParams = params;
    }

    public List<EWSItemParam> getUpdateParams() {
        return this.updateParams;
    }
}
