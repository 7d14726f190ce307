package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.job.EWSJobGetServerTimeZones;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

import java.util.HashMap;

/**
 * Server Time Zone
 */
public class EWSServerTimeZone extends EWSOperations {

    static final String TAG = "EWSServerTimeZone";

    /**
     * Constructor.
     * @param context       current application context.
     * @param account       the account.
     * @param commandAlarm  command alarm.
     */
    public EWSServerTimeZone(
            Context context,
            AccountEntity account,
            CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
    }

    /**
     * Gets the server timezone.
     * @return the timezone.
     */
    public HashMap<String, String> getTimeZone() {
        LogTimber.tag(TAG).v("getTimeZone()");

        EWSJobGetServerTimeZones job = null;
        int result = 65632;
        HashMap<String, String> timezones = null;

        job = new EWSJobGetServerTimeZones(mContext, this, mDomainFactory);

        // A failure is only printed; whatever the job collected is still returned.
        try {
            result = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();
        }

        // doesn't care for success or failure.
        timezones = job.getTimezones();

        return timezones;
    }
}
