/*
 * Fetches one message's header from an EWS server for this object's mailbox. It skips mailboxes
 * whose type is 64 or higher, runs a header fetch job with the account's properties, and turns job
 * failures into status 5.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.ops.MessageHeaderFetchOperation;
import com.brivirix.hd3.api.ews.job.EWSJobFetchMessageHeader;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

public class EWSMessageHeaderFetchHandler extends EWSOperations implements MessageHeaderFetchOperation {

    private static final String TAG = EWSMessageHeaderFetchHandler.class.getSimpleName();

    public EWSMessageHeaderFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, account, mailbox, commandAlarm, factory);
    }

    @Override
    public int performSync(MessageEntity messageEntity) {
        int status;

        // mailbox types from 64 up are not fetched from the server
        if (mMailbox.getType() >= 64) {
            // The skip returns the same 5 used for a failed fetch, so callers cannot tell the two
            // apart by the code.
            return 5;
        }

        // The job is built before the try, so an exception from its constructor is not caught
        // here.
        final JobExecutor messageHeaderFetchJob = new EWSJobFetchMessageHeader(mContext, this, mDomainFactory, mAccount, mMailbox, messageEntity);

        try {
            // Only JobCommonException is caught below, whether it comes from getProperties or run;
            // any other exception reaches the caller.
            status = messageHeaderFetchJob.run(mAccount, getProperties());

            LogTimber.tag(TAG, mAccount.getId()).d("Fetch (message header) status: %d", status);

        } catch (JobCommonException e) {
            status = 5;
            LogTimber.tag(TAG, mAccount.getId()).d("Fetch (message header) failed, error statusCode:%d", e.getStatusCode());
        }

        return status;
    }
}
