package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.job.EWSJobStreamNotification;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;

/**
 * Wraps a streaming notification job for one mailbox. The mailbox is passed on, so the properties
 * carry its id.
 */
public class EWSStreamNotification extends EWSOperations {

    private final EWSJobStreamNotification notification;
    private static final String TAG = EWSStreamNotification.class.getSimpleName();

    /**
     * Creates the streaming notification job for the given mailbox.
     * @param context Current application context.
     * @param account the account.
     * @param mailbox mailbox.
     * @param commandAlarm  command alarm.
     * @param domainFactory domain factory.
     * @param callback the callback for streaming notification.
     */
    public EWSStreamNotification(final Context context, final AccountEntity account,
                                 final MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory domainFactory, IEWSStreamingNotificationCb callback) throws EWSCommonException {
        super(context, account, mailbox, commandAlarm, domainFactory);
        // Properties are built once, here. Host auth changes after construction are not seen, and
        // a missing host auth makes the constructor throw EWSCommonException.
        notification = new EWSJobStreamNotification(mContext, this, domainFactory, getProperties(), callback);
    }

    /**
     * Starts the streaming notification.
     */
    public int startNotification() {
        // Returns the job's own result code unchanged.
        return notification.startNotification();
    }

    /**
     * Stops the streaming notification.
     */
    public void stopNotification() {
        notification.stopNotification();
    }
}
