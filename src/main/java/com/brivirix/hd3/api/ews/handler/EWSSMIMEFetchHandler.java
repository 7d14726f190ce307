/*
 * Fetches S/MIME content for a message over EWS by passing the sync to the shared
 * SMIMEFetchHandler. That handler calls back here for the EWS job and for request properties.
 * performSync forwards to it, and it calls createExecutor with a parameter carrying the target
 * S/MIME file, and getAuthInfo when properties are needed.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.SMIMEFetchHandler;
import com.brivirix.hd3.api.base.ops.MessageFetchSMIMEOperation;
import com.brivirix.hd3.api.ews.job.EWSJobFetchSMIMEItemOperation;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.SMIMEFile;

import java.io.IOException;
import java.util.Properties;

public class EWSSMIMEFetchHandler extends EWSOperations implements
        BaseSyncHandler.Callback<SMIMEFetchHandler.Param>,
        MessageFetchSMIMEOperation {

    private static final String TAG = EWSSMIMEFetchHandler.class.getSimpleName();

    private SMIMEFetchHandler mHandler;

    public EWSSMIMEFetchHandler(Context context, AccountEntity account, MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, mailbox, commandAlarm, domainFactory);
        // This object is passed as the callback, so syncs started through mHandler reach
        // createExecutor and getAuthInfo here.
        mHandler = new SMIMEFetchHandler(context, commandAlarm, account, mailbox, domainFactory, this);
    }

    @Override
    public int performSync(MessageEntity message) {
        return mHandler.performSync(message);
    }

    @Override
    public JobExecutor createExecutor(CommandAlarm commandAlarm, AccountEntity account, MailboxEntity mailbox, MessageEntity message, SMIMEFetchHandler.Param param) throws IOException {
        // The S/MIME file carried by the parameter goes to the job together with the message and
        // mailbox. The job is created fresh for each call.
        SMIMEFile smimeFile = param.getFile();
        return new EWSJobFetchSMIMEItemOperation(mContext, this, mailbox, message, smimeFile, mDomainFactory);
    }

    @Override
    public Properties getAuthInfo(boolean refreshToken) throws JobCommonException {
        // The refreshToken flag does not change the result; the properties always come from the
        // base operations.
        return super.getProperties();
    }
}
