/*
 * Runs a directory search through an EWS GAL search job and returns that job's results.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.ops.SearchDirectoryOperation;
import com.brivirix.hd3.api.ews.job.EWSJobGALSearch;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.GalResult;

public class EWSSearchDirectoryOperation extends EWSOperations implements SearchDirectoryOperation {

    /**
     * Photo location handed to every search job this operation creates.
     */
    private final String savePhotoUri;

    public EWSSearchDirectoryOperation(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory, String savePhotoUri) {
        super(context, account, commandAlarm, domainFactory);
        this.savePhotoUri = savePhotoUri;
    }

    @Override
    public GalResult search(String filter, int offset, int limit, boolean fetchPhoto) {
        EWSJobGALSearch ewsJob = new EWSJobGALSearch(filter, savePhotoUri, mContext, this, mDomainFactory);

        // Results are read only after run returns normally. Any exception is printed and null is
        // returned instead, so callers must handle a null result.
        try {
            ewsJob.run(mAccount, getProperties());
            return ewsJob.getResults();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
