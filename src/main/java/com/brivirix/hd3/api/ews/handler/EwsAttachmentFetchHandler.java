/*
 * Fetches a message's attachments over EWS by running a replace-attachments job for one message
 * and mailbox, and returns the job's status. Any nonzero status is logged with the job's error
 * details and code.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.job.EWSJobReplaceAttachments;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

public class EwsAttachmentFetchHandler extends EWSOperations {
    private static final String TAG = "ewsFetch";

    public EwsAttachmentFetchHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
    }

    public int execute(MessageEntity message, MailboxEntity mailbox) {
        LogTimber.tag(TAG).v("getMessage(%s)", message.getServerMessageId());

        EWSJobReplaceAttachments extractJob = new EWSJobReplaceAttachments(mContext, this, message, mailbox, mDomainFactory);

        // Starts at 65632, so a JobCommonException thrown by run leaves a nonzero status that is
        // both logged and returned.
        int status = 65632;

        try {
            status = extractJob.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();
        }

        // The status goes back to the caller unchanged; a failure is only logged here, not
        // retried.
        if (status != 0) {
            LogTimber.tag(TAG).w("failed to fetch inline images. caused by: %s, errorCode : %d", extractJob.getErrorDetails(), extractJob.getErrorCode());
        }

        return status;
    }
}
