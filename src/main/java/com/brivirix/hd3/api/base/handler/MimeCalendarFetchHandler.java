/*
 * performSync passes a null param to runJob and returns its status. No file is handed to the job
 * and none is checked, so the result is the job's status or runJob's failure mapping.
 */
package com.brivirix.hd3.api.base.handler;

import android.content.Context;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

/**
 * Fetches the calendar MIME of a meeting message; the callback's job stores it
 * (JobFetchCalendarItemDelegate) and its status is returned.
 */
public class MimeCalendarFetchHandler extends BaseSyncHandler<Void> {

    public MimeCalendarFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm alarm,
                                    DomainFactory factory, Callback<Void> callback) {
        super(context, account, mailbox, alarm, factory, callback);
    }

    public int performSync(MessageEntity message) {
        return runJob(message, null);
    }
}
