/*
 * Fetches a message body over EWS by handing the work to a shared MessageBodyFetchHandler and
 * supplying the EWS-specific parts as its callback. performSync forwards the message and the
 * fullFetch flag to that handler. createExecutor builds the EWS fetch job that writes into the
 * file carried by the handler's Param. getAuthInfo returns the credentials from EWSOperations.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.MessageBodyFetchHandler;
import com.brivirix.hd3.api.base.handler.MessageFetchHandler;
import com.brivirix.hd3.api.base.ops.MessageBodyFetchOperation;
import com.brivirix.hd3.api.ews.job.EWSJobFetchSMIMEItemOperation;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class EWSBodyFetchHandler extends EWSOperations
        implements BaseSyncHandler.Callback<MessageFetchHandler.Param>, MessageBodyFetchOperation {

    /**
     * Shared fetch logic; it is built with this object as its callback and does the actual sync
     * work.
     */
    private final MessageBodyFetchHandler mHandler;

    public EWSBodyFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, account, mailbox, commandAlarm, factory);

        // Passing this before the constructor finishes is allowed here because the field is final
        // and only read later, from performSync.
        mHandler = new MessageBodyFetchHandler(context, account, mailbox, commandAlarm, factory, this);
    }

    @Override
    public int performSync(@NotNull MessageEntity messageEntity, boolean fullFetch) {
        // The return code comes straight from the shared handler; this class adds no mapping of
        // its own.
        return mHandler.performSync(messageEntity, fullFetch);
    }

    @Override
    public JobExecutor createExecutor(CommandAlarm commandAlarm, AccountEntity accountEntity, MailboxEntity mailboxEntity, MessageEntity messageEntity, MessageFetchHandler.Param param) throws IOException {
        // The target file comes from param, so the shared handler decides where the fetched item
        // is written; mailboxEntity and messageEntity are used as given, not this object's own
        // mailbox.
        return new EWSJobFetchSMIMEItemOperation(mContext, this, mailboxEntity, messageEntity, param.getFile(), mDomainFactory);
    }

    @Override
    public Properties getAuthInfo(boolean refreshToken) throws JobCommonException {
        // refreshToken is not used; the same getProperties result is returned whether or not a
        // refresh is asked for.
        return super.getProperties();
    }
}
