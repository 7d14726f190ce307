/*
 * Runs EWSJobFindInlineAttachment for one message in a shared folder and returns the job's status
 * code. A thrown JobCommonException leaves the default 65632 in place, and any non-zero code is
 * logged with the job's own error details and code.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.job.EWSJobFindInlineAttachment;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

public class EWSFindInlineAttachmentItem  extends EWSOperations {
    static final String TAG = "EWSFindMessageItem";

    public EWSFindInlineAttachmentItem(Context context, AccountEntity account, CommandAlarm commandAlarm,
                                       final DomainFactory factory) {
        super(context, account, commandAlarm, factory);
    }

    /**
     * Returns 0 on success, the job's code on failure, or 65632 when run throws
     * JobCommonException; other exception types propagate to the caller.
     */
    public int execute(final MessageEntity email, MailboxEntity sharedFolder) {
        LogTimber.tag(TAG).v("getMessage(%s)", email.getServerMessageId());

        EWSJobFindInlineAttachment job = new EWSJobFindInlineAttachment(mContext, this,
                email, sharedFolder, mDomainFactory);
        int errorCode = 65632;
        try {
            errorCode = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();
        }
        if (errorCode != 0) {
            LogTimber.tag(TAG).w("failed to fetch inline images. caused by: %s, errorCode : %d",
                    job.getErrorDetails(), job.getErrorCode());
        }

        return errorCode;
    }
}
