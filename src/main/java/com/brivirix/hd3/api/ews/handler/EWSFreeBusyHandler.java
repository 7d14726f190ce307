/*
 * Asks an EWS server for free/busy data on a list of addresses over a time range. It runs one job
 * with the account's properties and returns that job's result, or null when an exception is
 * thrown.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.ops.FreeBusyOperation;
import com.brivirix.hd3.api.ews.job.EWSJobFreeBusy;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.FreeBusyResult;

import org.jetbrains.annotations.Nullable;

public class EWSFreeBusyHandler extends EWSOperations implements FreeBusyOperation {


    public EWSFreeBusyHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, account, commandAlarm, factory);
    }

    @Override
    public FreeBusyResult queryFreeBusy(@Nullable String[] emailAddresses, @Nullable String startTime, @Nullable String endTime) {
        // The addresses and times are passed to the job unchanged, nulls included; this method
        // does no checking of its own.
        EWSJobFreeBusy operation = new EWSJobFreeBusy(emailAddresses, startTime, endTime, mContext, this, mDomainFactory);

        try {
            // The status returned by run is not looked at; the job's result is returned whatever
            // the status.
            operation.run(mAccount, getProperties());

            return operation.getResult();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached only after an exception, so callers must handle a null result.
        return null;
    }
}
