/*
 * Three entry points feed one worker. performSync either schedules the outbox through the
 * DelaySender or sends it at once, performDelaySync is the scheduled callback, and sendOutbox
 * calls sendMail for each outbox message. sendMail picks the send route from the message's
 * OriginalMessageInfo, builds a MIME file where the route needs one, and deletes that file
 * whatever the outcome. Statuses from SendMailHandler flow back up unchanged, with 0 meaning sent.
 */
package com.brivirix.hd3.api.base.ops.delegate;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;
import com.brivirix.hd3.domain.platform.NxMIMEBuilder;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import java.util.HashMap;

import kotlin.Pair;

/**
 * The outbox send pipeline. Each message is sent as a new mail, a smart reply, a smart forward or,
 * when it forwards a calendar item, a meeting forward, through the protocol's SendMailHandler; a
 * sent message is deleted from the outbox (the server keeps the Sent copy), a failed one stays
 * there. With a send delay the outbox is sent later through the app's DelaySender.
 */
public class SendMailDelegate {
    private static final String TAG = "SendMailDelegate";
    /**
     * Returned when the message id no longer matches a stored message.
     */
    private static final int STATUS_FAILED = 65632;
    /** Body types as in AirSyncBase: 1 plain text, 2 HTML. */
    private static final String BODY_TEXT = "1";
    private static final String BODY_HTML = "2";
    /** No command timeout of its own. */
    private static final int NO_TIMEOUT = -1;

    private final AccountEntity mAccount;
    private final MailboxEntity mOutbox;
    /**
     * May be null; then performSync never delays, and a stop request to performDelaySync does
     * nothing.
     */
    private final DelaySender mDelaySender;
    private final DomainFactory mDomainFactory;
    private final SendMailHandler mHandler;
    private final MessageRepository mMessageRepository;
    private final MailboxRepository mMailboxRepository;

    public SendMailDelegate(Context context, AccountEntity account, MailboxEntity outbox, String emptyForEws,
                            DelaySender delaySender, DomainFactory factory, SendMailHandler handler) {
        mAccount = account;
        mOutbox = outbox;
        mDelaySender = delaySender;
        mDomainFactory = factory;
        mHandler = handler;
        mMessageRepository = factory.getMessageRepository();
        mMailboxRepository = factory.getMailboxRepository();
    }

    /** Runs when the send delay has passed: sends the outbox; needStop drops the delayed send instead. */
    public void performDelaySync(boolean needStop) {
        // Stopping only cancels the pending call; the messages stay in the outbox untouched.
        if (needStop) {
            if (mDelaySender != null) {
                mDelaySender.cancel();
            }
            return;
        }
        sendOutbox();
    }

    /**
     * Sends the outbox, or schedules it after the send delay. isDeleteChanged: the outbox changed
     * only by a deletion, which does not restart a running delay.
     */
    public int performSync(boolean isDeleteChanged) {
        // Example: a delay of 5000 ms schedules the send and returns 0 at once, so this 0 does not
        // mean anything was sent. A delay of 0 sends now and returns the outbox status.
        long delay = mDelaySender == null ? 0 : mDelaySender.getDelayMillis();
        if (delay > 0) {
            // A deletion leaves the running delay as it is, so the undo window is not extended.
            // Any other change restarts it, since schedule replaces a pending call.
            if (!isDeleteChanged) {
                mDelaySender.schedule(delay);
            }
            return 0;
        }
        return sendOutbox();
    }

    private int sendOutbox() {
        int result = 0;
        // Every message is tried even after a failure; the result is the status of the last
        // failing message, e.g. statuses 0, 7, 0, 3 give 3.
        for (long messageId : mMessageRepository.getMessageIds(mOutbox.getId())) {
            // checkMessageInfo is always true here, so outbox replies and forwards whose original
            // has no ids go out as new mail.
            int status = sendMail(messageId, true);
            if (status != 0) {
                result = status;
            }
        }
        return result;
    }

    /**
     * Sends one message; 0 on success. checkMessageInfo: a reply or forward whose original has no
     * server id is sent as a new mail.
     */
    public int sendMail(long messageId, boolean checkMessageInfo) {
        MessageEntity message = mMessageRepository.getMessage(messageId);
        if (message == null) {
            return STATUS_FAILED;
        }
        OriginalMessageInfo info = mMessageRepository.getOriginalMessageInfo(messageId);
        // The original is dropped only when both the item id and the instance id are empty; either
        // one is enough to keep the smart reply or forward route.
        if (info != null && checkMessageInfo
                && TextUtils.isEmpty(info.getItemId()) && TextUtils.isEmpty(info.getInstanceId())) {
            info = null;
        }

        NxMIMEBuilder mime = null;
        int status;
        try {
            if (info != null && info.isForward()) {
                // Keyed by address, so an address listed in To, Cc and Bcc appears once, keeping
                // the name from the last list it appears in (Bcc over Cc over To).
                HashMap<String, String> forwardees = new HashMap<>();
                for (String list : new String[]{message.getTo(), message.getCc(), message.getBcc()}) {
                    for (Address a : Address.unpack(list)) {
                        forwardees.put(a.getAddress(), a.getPersonal());
                    }
                }
                Pair<String, String> body = mMessageRepository.getBodyByMessageId(messageId);
                // The pair holds plain text first and HTML second. Any HTML wins, and a missing
                // body is sent as empty plain text.
                boolean html = body != null && body.getSecond() != null;
                String text = body == null ? "" : html ? body.getSecond() : body.getFirst();
                String bodyType = html ? BODY_HTML : BODY_TEXT;
                // Forwards of items from a calendar folder go through sendMeetingForward with no
                // MIME built; all other forwards build a MIME message and use smart forward.
                if (isCalendarFolder(info.getCollectionId())) {
                    status = mHandler.sendMeetingForward(info, forwardees, text, bodyType);
                } else {
                    mime = mDomainFactory.getEmlManager().createMIMEBuilder(message);
                    status = mHandler.smartForwardSendMail(message, mime, null, null, false, info, text, bodyType,
                            forwardees, true, NO_TIMEOUT, false);
                }
            } else {
                mime = mDomainFactory.getEmlManager().createMIMEBuilder(message);
                // Without an original this is a plain send; with one, a smart reply, since any
                // original that is not a forward lands here. Both pass true as isSave and null for
                // connectedMeetingGuid and irmTemplateId.
                status = info == null
                        ? mHandler.normalSendMail(message, mime, null, null, true, NO_TIMEOUT, false)
                        : mHandler.smartReplySendMail(message, mime, null, null, false, info, true, NO_TIMEOUT, false);
            }
        } catch (JobCommonException e) {
            LogTimber.tag(TAG, mAccount.getId()).w("send failed: %d", e.getStatusCode());
            // A handler exception becomes its status code, so unless that code is 0 the message
            // stays in the outbox.
            status = e.getStatusCode();
        } finally {
            // Runs on success and failure alike, so the built MIME file never outlives the send.
            // mime stays null on the meeting-forward route, where nothing is deleted.
            if (mime != null && mime.getMIMEFile() != null) {
                mime.getMIMEFile().delete();
            }
        }

        if (status == 0) {
            // Only a 0 status removes the message; anything else keeps it for the next outbox
            // pass.
            mMessageRepository.deleteMessageById(messageId, DeleteOptionParam.None);
        }
        return status;
    }

    private boolean isCalendarFolder(String serverId) {
        MailboxEntity mailbox = mMailboxRepository.getAccountIdAndServerId(mAccount.getId(), serverId);
        // True only when a mailbox with that server id exists for this account and getKindMailbox
        // of its type returns 2. An unknown collection id falls back to the smart forward route.
        return mailbox != null && MailboxEntity.getKindMailbox(mailbox.getType()) == 2;
    }

    /** Protocol side: the actual sends. Statuses: 0 sent, else an error code. */
    public interface SendMailHandler {
        /** Server id of a message found by its conversation, or null. */
        String findMessage(AccountEntity account, String conversationId, String conversationIndex, long dateReceived,
                           String subject);

        int sendMeetingForward(OriginalMessageInfo messageInfo, HashMap<String, String> forwardees, String body,
                               String bodyType);

        int normalSendMail(MessageEntity msg, NxMIMEBuilder mime, String connectedMeetingGuid, String irmTemplateId,
                           boolean isSave, int timeout, boolean meetingMessage) throws JobCommonException;

        int smartReplySendMail(MessageEntity msg, NxMIMEBuilder mime, String connectedMeetingGuid,
                               String irmTemplateId, boolean isReplaceMime, OriginalMessageInfo messageInfo,
                               boolean isSave, int timeout, boolean meetingMessage) throws JobCommonException;

        int smartForwardSendMail(MessageEntity msg, NxMIMEBuilder mime, String connectedMeetingGuid,
                                 String irmTemplateId, boolean isReplaceMime, OriginalMessageInfo messageInfo,
                                 String body, String bodyType, HashMap<String, String> forwardees, boolean isSave,
                                 int timeout, boolean meetingMessage) throws JobCommonException;
    }

    /** The app's delayed send (undo window): calls performDelaySync(false) when the delay has passed. */
    public interface DelaySender {
        /** The send delay in milliseconds; 0 sends at once. */
        long getDelayMillis();

        /** Calls performDelaySync(false) after delayMillis, replacing a pending call. */
        void schedule(long delayMillis);

        /** Drops a pending call. */
        void cancel();
    }
}
