/*
 * Sends mail for an account as the EWS handler behind a SendMailDelegate. The sendMail,
 * performSync and performDelaySync entry points hand off to the delegate under one lock shared by
 * every instance. The delegate is given this object as its handler; the normal, smart reply and
 * smart forward methods each run one send job on the NxMIMEBuilder's MIME file and turn its result
 * into an int code. Meeting forwards go to EWSManager, and findMessage does no lookup.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.api.base.ops.SendMessageOperation;
import com.brivirix.hd3.api.base.ops.delegate.SendMailDelegate;
import com.brivirix.hd3.api.ews.job.EWSJobSendMail;
import com.brivirix.hd3.api.ews.job.EWSJobSmartSendMail;
import com.brivirix.hd3.api.ews.task.SendType;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;

import java.util.HashMap;

public class EWSMailSender extends EWSOperations implements SendMailDelegate.SendMailHandler, SendMessageOperation {

    private final SendMailDelegate sendMailDelegate;
    private final EWSManager ewsManager;

    /**
     * Static, so sends and syncs from every EWSMailSender instance in the process are serialized,
     * not just calls on one instance.
     */
    private final static Object syncLock = new Object();

    public EWSMailSender(Context context, AccountEntity account, MailboxEntity mailbox,
                         CommandAlarm commandAlarm,
                         SendMailDelegate.DelaySender delaySender,
                         DomainFactory factory) {
        super(context, account, mailbox, commandAlarm, factory);

        ewsManager = factory.getEWSManager();
        // Passes this as the handler so the delegate can call the send methods below; the empty
        // string is a fixed constructor argument.
        this.sendMailDelegate = new SendMailDelegate(context, account, mailbox, "", delaySender, factory, this);
    }

    @Override
    public String findMessage(AccountEntity account, final String conversationId, final String conversationIndex,
                              final long dateReceived, final String subject) {
        // Always returns null, whatever conversation data is passed in.
        return null;
    }

    @Override
    public int sendMeetingForward(OriginalMessageInfo messageInfo, HashMap<String, String> forwardees, String body, String bodyType) {

        // The argument order differs from the interface: body and bodyType come before forwardees
        // in the EWSManager call.
        return ewsManager.sendMeetingForward(mAccount, mCommandAlarm, messageInfo, body, bodyType, forwardees);
    }

    @Override
    public int normalSendMail(MessageEntity msg, NxMIMEBuilder nxMimeBuilder,
                              String connectedMeetingGuid,
                              String irmTemplateId,
                              boolean isSave, int timeout, boolean meetingMessage) throws JobCommonException {
        int errorCode;
        // Only the MIME file reaches the job; msg, connectedMeetingGuid, irmTemplateId, isSave,
        // timeout and meetingMessage are not used here.
        EWSJobSendMail job = new EWSJobSendMail(mContext, this, mDomainFactory, mAccount,
                nxMimeBuilder.getMIMEFile());

        try {
            errorCode = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();

            // 65695 is passed through unchanged so callers can tell it apart; every other job
            // exception becomes 65632.
            if (e.getStatusCode() == 65695) {
                errorCode = e.getStatusCode();
            } else {
                errorCode = 65632;
            }
        }

        return errorCode;
    }

    @Override
    public int smartReplySendMail(final MessageEntity msg, NxMIMEBuilder nxMimeBuilder, String connectedMeetingGuid, String irmTemplateId, boolean isReplaceMime,
                                  OriginalMessageInfo messageInfo, boolean isSave, int timeout, boolean meetingMessage) throws JobCommonException {
        int errorCode;
        // The reply job identifies the original message by the instance, collection and item ids
        // from messageInfo, so messageInfo must be non-null.
        EWSJobSmartSendMail job = new EWSJobSmartSendMail(mContext, this, mDomainFactory, mAccount, msg,
                messageInfo.getInstanceId(),
                messageInfo.getCollectionId(), messageInfo.getItemId(), nxMimeBuilder.getMIMEFile(), SendType.Reply);
        try {
            errorCode = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();

            if (e.getStatusCode() == 65695) {
                errorCode = e.getStatusCode();
            } else {
                errorCode = 65632;
            }
        }

        return errorCode;
    }

    @Override
    public int smartForwardSendMail(final MessageEntity msg, NxMIMEBuilder nxMimeBuilder,
                                    String connectedMeetingGuid, String irmTemplateId,
                                    boolean isReplaceMime,
                                    OriginalMessageInfo messageInfo,
                                    String body, String bodyType,
                                    HashMap<String, String> forwardees,
                                    boolean isSave, int timeout, boolean meetingMessage) throws JobCommonException {
        int errorCode;
        EWSJobSmartSendMail job = new EWSJobSmartSendMail(mContext, this, mDomainFactory, mAccount, msg,
                messageInfo.getInstanceId(),
                messageInfo.getCollectionId(), messageInfo.getItemId(), nxMimeBuilder.getMIMEFile(), SendType.Forward);
        try {
            errorCode = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();

            // Unlike the reply path, forward maps every job exception, including 65695, to 65632.
            errorCode = 65632;
        }

        return errorCode;
    }

    @Override
    public void performDelaySync(boolean needStop) {
        // Holds syncLock so a delayed sync can't overlap a send or sync from any instance.
        synchronized (syncLock) {
            sendMailDelegate.performDelaySync(needStop);
        }
    }

    @Override
    public int performSync(boolean isDeleteChanged) {
        synchronized (syncLock) {
            return sendMailDelegate.performSync(isDeleteChanged);
        }
    }

    @Override
    public int sendMail(long messageId, boolean checkMessageInfo) {
        synchronized (syncLock) {
            return sendMailDelegate.sendMail(messageId, checkMessageInfo);
        }
    }
}
