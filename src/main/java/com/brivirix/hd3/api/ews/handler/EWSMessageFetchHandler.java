/*
 * Fetches a whole message over EWS by delegating to a shared MessageFetchHandler and acting as its
 * callback. performSync, getEncryptFile and getFile all forward to that handler, so the files it
 * exposes are the same ones it fetched into. createExecutor supplies the EWS job that writes into
 * the file given in the handler's Param. getAuthInfo supplies this account's properties.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.api.base.JobExecutor;
import com.brivirix.hd3.api.base.handler.BaseSyncHandler;
import com.brivirix.hd3.api.base.handler.MessageFetchHandler;
import com.brivirix.hd3.api.base.ops.MessageFetchOperation;
import com.brivirix.hd3.api.ews.job.EWSJobFetchSMIMEItemOperation;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.IOException;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class EWSMessageFetchHandler extends EWSOperations implements BaseSyncHandler.Callback<MessageFetchHandler.Param>, MessageFetchOperation {

    private static final String TAG = EWSMessageFetchHandler.class.getSimpleName();
    /**
     * The handler owns the fetch state, including both files returned below.
     */
    private final MessageFetchHandler mHandler;

    public EWSMessageFetchHandler(Context context, AccountEntity acct, MailboxEntity mailbox, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, acct, mailbox, commandAlarm, factory);

        // The handler keeps this object as its callback; it is built in the constructor, so it
        // exists before any forwarded call.
        mHandler = new MessageFetchHandler(context, acct, mailbox, commandAlarm, factory, this);
    }

    @Override
    public int performSync(@NotNull MessageEntity messageEntity) {
        return mHandler.performSync(messageEntity);
    }

    @NotNull
    @Override
    public IFile getEncryptFile() {
        // Returns the handler's file as it stands; the class does not create or copy a file
        // itself.
        return mHandler.getEncryptFile();
    }

    @NotNull
    @Override
    public IFile getFile() {
        return mHandler.getFile();
    }

    @Override
    public JobExecutor createExecutor(CommandAlarm commandAlarm, AccountEntity accountEntity, MailboxEntity mailboxEntity, MessageEntity messageEntity, MessageFetchHandler.Param param) throws IOException {
        // The same EWS fetch job class is used here as for body fetches; only the file from param
        // decides where the output goes.
        return new EWSJobFetchSMIMEItemOperation(mContext, this, mailboxEntity, messageEntity, param.getFile(), mDomainFactory);
    }

    @Override
    public Properties getAuthInfo(boolean refreshToken) throws JobCommonException {
        // refreshToken has no effect; the properties come from EWSOperations each time.
        return super.getProperties();
    }
}
