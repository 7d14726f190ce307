/*
 * Adapts the shared move-PIM upsync logic to EWS. A MovePIMDelegate holds the upsync flow, and
 * this handler supplies the EWS-specific pieces it calls back for: the move job and the request
 * properties. Its public entry point, upsync, simply forwards to the delegate.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.ops.PIMMoveOperation;
import com.brivirix.hd3.api.base.ops.delegate.MovePIMDelegate;
import com.brivirix.hd3.api.ews.job.EWSJobMovePIMSync;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.PIMInfo;

import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class EWSMovePIMHandler extends EWSOperations implements PIMMoveOperation, MovePIMDelegate.JobHandler {
    private final MovePIMDelegate mDelegate;

    public EWSMovePIMHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
        // The delegate is given this handler as its job handler. During upsync it therefore calls
        // back into createJobMoveSync and getAuth on this object.
        mDelegate = new MovePIMDelegate(domainFactory, account, this);
    }

    @NotNull
    @Override
    public Set<Long> upsync(int limit) {
        return mDelegate.upsync(limit);
    }

    @Override
    public JobExecutor createJobMoveSync(List<PIMInfo> pimInfoList, MailboxEntity targetMailbox, boolean hasMoveAuthority, int oldSyncStatus) {
        return new EWSJobMovePIMSync(pimInfoList, targetMailbox, hasMoveAuthority, oldSyncStatus, mAccount, mContext, this, mDomainFactory);
    }

    @Override
    public Properties getAuth(boolean required) throws JobCommonException {
        // Returns the base properties whether or not required is set.
        return super.getProperties();
    }
}
