/*
 * Moves messages for an account by acting as the handler for a MoveMessageDelegate. upsync and
 * upsyncWithTrash are passed straight to the delegate, which receives this object at construction.
 * As that handler, this class supplies request properties through getAuth and builds an
 * EWSJobMoveSync for each requested list of moves.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.ops.MessageMoveOperation;
import com.brivirix.hd3.api.base.ops.delegate.MoveMessageDelegate;
import com.brivirix.hd3.api.ews.job.EWSJobMoveSync;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.MoveMessageInfo;

import java.util.List;
import java.util.Properties;

public class EWSMoveMessage extends EWSOperations implements MoveMessageDelegate.MoveMessageHandler, MessageMoveOperation {

    private MoveMessageDelegate mDelegate;

    public EWSMoveMessage(Context context, AccountEntity account, CommandAlarm commandAlarm,
                          final DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);

        mDelegate = new MoveMessageDelegate(domainFactory, account, this);
    }

    @Override
    public Double getProtocolVersion() {
        // Returns null rather than a version number for this handler.
        return null;
    }

    @Override
    public Properties getAuth(boolean usePolicyKey) throws JobCommonException {
        // usePolicyKey is ignored; the same properties come back either way.
        return getProperties();
    }

    @Override
    public JobExecutor createJobMoveSync(List<MoveMessageInfo> infoList, MailboxEntity dstMailbox, boolean canRetry) {
        // A new job is built per call from the given list, destination and retry flag, using this
        // operation and the account.
        return new EWSJobMoveSync(mContext, this, mAccount, infoList, dstMailbox, canRetry, mDomainFactory);
    }

    @Override
    public void upsync() {
        mDelegate.upsync();
    }

    @Override
    public boolean upsyncWithTrash(long mailboxId, long messageId, MailboxEntity dstMailbox) {
        return mDelegate.upsyncWithTrash(mailboxId, messageId, dstMailbox);
    }
}
