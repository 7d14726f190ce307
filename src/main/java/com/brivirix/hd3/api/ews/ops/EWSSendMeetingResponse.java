package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.ews.job.EWSJobSendResponseMessage;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

import java.util.HashMap;

/**
 * Sends meeting response messages through EWS for the given account.
 */
public class EWSSendMeetingResponse extends EWSOperations {

    /**
     * Constructor.
     * @param context       current application context.
     * @param ownerAccount  the account.
     * @param commandAlarm  command alarm.
     * @param domainFactory domain factory.
     */
    public EWSSendMeetingResponse(final Context context,
                                  final AccountEntity ownerAccount,
                                  CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, ownerAccount, commandAlarm, domainFactory);
    }

    /**
     * Sends a meeting forward request.
     * @param parentFolderId parent folder id
     * @param masterInstanceId master instance id of recurring meeting.
     * @param instanceKey the instance key to forward.
     * @param newBody the new body.
     * @param newBodyHtmlFormat html format flag of new body .
     * @return the error number.
     */
    public int sendMeetingForward(final String parentFolderId, final String masterInstanceId, final String instanceKey, final String newBody,
                                  final boolean newBodyHtmlFormat, final HashMap<String, String> toRecipients) {
        // The true flag and the two trailing nulls select a forward to toRecipients.
        final EWSJobSendResponseMessage ewsMeetingForward = new EWSJobSendResponseMessage(
                mContext, this, mDomainFactory,  parentFolderId, masterInstanceId, instanceKey, newBody,
                newBodyHtmlFormat, true, toRecipients, null, null);

        // Stays as the return value when the job throws JobCommonException; otherwise the job's
        // own result is returned.
        int errorCode = 65632;

        try {
            errorCode = ewsMeetingForward.run(mAccount, getProperties());

        } catch (final JobCommonException e) {
            e.printStackTrace();
        }

        return errorCode;
    }

    /**
     * Sends a meeting accept, tentative, decline.
     * @return the error number.
     */
    public int sendMeetingReply() {
        return 65632;
    }
}
