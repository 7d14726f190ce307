/*
 * Runs a single EWSJobConnectedEasFolders job for the account and returns its result code. Any
 * exception while building or running the job is logged through LogTimber.wtf and reported as 2.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.job.EWSJobConnectedEasFolders;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

public class EWSConnectEasFolders extends EWSOperations {

    public EWSConnectEasFolders(Context context, AccountEntity account, CommandAlarm commandAlarm,
                                final DomainFactory factory) {
        super(context, account, commandAlarm, factory);
    }

    public int runTask() {
        try {
            EWSJobConnectedEasFolders job = new EWSJobConnectedEasFolders(mContext, this, mDomainFactory, mAccount);
            return job.run(mAccount, getProperties());
        } catch (Exception e) {
            LogTimber.wtf(e);
        }

        // Reached only after a caught exception; a normal run returns the job's own code.
        return 2;
    }
}
