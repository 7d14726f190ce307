/*
 * Looks up one message by its server message id in a given shared folder through
 * EWSJobFindEnterpriseVaultMessages and returns the job's EVMessage result. A failed or thrown run
 * is only logged with the job's error details, and the method then still returns whatever
 * getEVMessage holds.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.job.EWSJobFindEnterpriseVaultMessages;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EnterpriseVaultMessageItem;

public class EWSFindEVItems  extends EWSOperations {
    static final String TAG = "EWSFindEVItems";

    public EWSFindEVItems(Context context, AccountEntity account, CommandAlarm commandAlarm,
                          final DomainFactory factory) {
        super(context, account, commandAlarm, factory);
    }

    public EnterpriseVaultMessageItem getMessage(final MessageEntity email, MailboxEntity sharedFolder) {
        LogTimber.tag(TAG).v("getMessage(%s)", email.getServerMessageId());

        EWSJobFindEnterpriseVaultMessages job = new EWSJobFindEnterpriseVaultMessages(mContext, this,
                email.getServerMessageId(), sharedFolder, mDomainFactory);
        // Starts at 65632 so that a JobCommonException, which leaves errorCode unchanged, still
        // counts as a failure in the check below.
        int errorCode = 65632;
        try {
            errorCode = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();
        }
        if (errorCode != 0) {
            LogTimber.tag(TAG).w("failed to get shared folder. caused by: %s", job.getErrorDetails());
        }

        // Returned regardless of errorCode, so callers must handle whatever the job holds after a
        // failure.
        return job.getEVMessage();
    }
}
