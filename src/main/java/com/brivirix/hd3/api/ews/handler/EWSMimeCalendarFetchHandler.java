/*
 * Fetches calendar MIME content for a message over EWS through a shared MimeCalendarFetchHandler.
 * This object is the handler's callback. createExecutor looks up the account's receive host auth
 * and builds the EWS calendar fetch job from it. getAuthInfo supplies the account properties.
 * performSync only forwards to the handler.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.MimeCalendarFetchHandler;
import com.brivirix.hd3.api.base.ops.MessageMimeCalendarOperation;
import com.brivirix.hd3.api.ews.job.EWSJobFetchCalendarItemOperation;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.repository.AccountRepository;

import java.io.IOException;
import java.util.Properties;

public class EWSMimeCalendarFetchHandler extends EWSOperations implements BaseSyncHandler.Callback<Void>, MessageMimeCalendarOperation {

    private static final String TAG = EWSMimeCalendarFetchHandler.class.getSimpleName();
    /**
     * This field is not final, unlike the other two handler classes, but it is only set in the
     * constructor.
     */
    private MimeCalendarFetchHandler mHandler;
    private final AccountRepository mAccountRepository;

    public EWSMimeCalendarFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, account, mailbox, commandAlarm, factory);
        // mAccountRepository is set only after this line, so any call into createExecutor must
        // come after the constructor returns.
        mHandler = new MimeCalendarFetchHandler(context, account, mailbox, commandAlarm, factory, this);
        mAccountRepository = factory.getAccountRepository();
    }

    @Override
    public int performSync(MessageEntity messageEntity) {
        return mHandler.performSync(messageEntity);
    }


    @Override
    public JobExecutor createExecutor(CommandAlarm commandAlarm, AccountEntity accountEntity, MailboxEntity mailboxEntity, MessageEntity messageEntity, Void param) throws IOException {
        // The host auth is looked up, or created, for the accountEntity passed in by the handler.
        HostAuthEntity hostAuthRecv = mAccountRepository.getOrCreateHostAuthRecv(accountEntity);
        // The job gets the field mAccount as its account, while the host auth above came from the
        // accountEntity argument.
        return new EWSJobFetchCalendarItemOperation(mContext, this, mAccount, mailboxEntity, messageEntity, hostAuthRecv, mDomainFactory);
    }

    @Override
    public Properties getAuthInfo(boolean refreshToken) throws JobCommonException {
        // The refreshToken flag is ignored; the properties from EWSOperations are returned either
        // way.
        return super.getProperties();
    }
}
