/*
 * Sends a reply or a forward for a calendar appointment, whose id is either the master id itself
 * or, when an original start is given, the id returned by EWSItemUtils.findOccurrence. run binds
 * the appointment and builds a forward or a sender-only reply. It then fills To, Cc and Bcc from
 * the constructor's maps, puts the user's text in front as a body prefix, and sends while saving a
 * copy. The result code is 0 after a successful send, and 65632 with the exception otherwise.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSItemUtils;
import com.brivirix.hd3.domain.DomainFactory;

import java.util.HashMap;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.response.ResponseMessage;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

public class EWSTaskSendResponseMessage extends EWSTask {

    private static final String TAG = "EWSTaskSendResponseMessage";
    private final String folderId;
    private final String masterItemId;
    private final String originalStart;
    private final String body;
    private final boolean isHtmlBody;
    private final boolean isForward;
    private final HashMap<String, String> toRecipients;
    private final HashMap<String, String> ccRecipients;
    private final HashMap<String, String> bccRecipients;
    /**
     * Updated field by field at the end of run; before run, its error code is the default 65632
     * and its exception is null.
     */
    private SendResponseMessageResult taskResult = new SendResponseMessageResult();

    public EWSTaskSendResponseMessage(final Context context, DomainFactory factory, String folderId,
                                      String masterItemId, String originalStart, String body, boolean isHtmlBody, boolean isForward,
                                      HashMap<String, String> toRecipients, HashMap<String, String> ccRecipients,
                                      HashMap<String, String> bccRecipients) {
        super(context, factory);
        this.folderId = folderId;
        this.masterItemId = masterItemId;
        this.originalStart = originalStart;
        this.body = body;
        this.isHtmlBody = isHtmlBody;
        this.isForward = isForward;
        this.toRecipients = toRecipients;
        this.ccRecipients = ccRecipients;
        this.bccRecipients = bccRecipients;
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");

        Exception exception = null;
        // Starts as the failure code, so every exception path reports it; it becomes 0 only after
        // sendAndSaveCopy returns.
        int resultCode = 65632;

        LogTimber.tag(TAG).v("Argument:\n FolderId=%s\nItemId=%s\nOriginalStar=%s\nIsForward=%b",
                         folderId, masterItemId, originalStart, isForward);
        try {
            ItemId itemId = getItemId(service, folderId, masterItemId, originalStart);
            Appointment appointment = Appointment.bind(service, itemId);
            ResponseMessage msg;
            if (isForward) {
                msg = appointment.createForward();
            } else {
                // false makes a reply to the sender rather than a reply-all.
                msg = appointment.createReply(false);
            }
            // Recipients are added to To, then Cc, then Bcc. A null or empty map leaves that list
            // as the response object created it.
            setRecipients(msg.getToRecipients(), toRecipients);
            setRecipients(msg.getCcRecipients(), ccRecipients);
            setRecipients(msg.getBccRecipients(), bccRecipients);

            // The text goes in as a body prefix, ahead of the content the response carries over
            // from the appointment; the flag chooses HTML or plain text.
            msg.setBodyPrefix(new MessageBody(isHtmlBody ? BodyType.HTML : BodyType.Text, body));

            msg.sendAndSaveCopy();

            resultCode = 0;
            exception = null;

        } catch (Exception e) {
            e.printStackTrace();
            resultCode = 65632;
            exception = e;
            LogTimber.tag(TAG).v("run() failed.");
        }

        taskResult.setErrorCode(resultCode);
        taskResult.setException(exception);
    }

    /**
     * Adds each map entry with the value as the display name and the key as the SMTP address,
     * following add(name, smtpAddress), so the maps must be keyed by address. HashMap iteration
     * order is undefined, so the recipients can be added in any order.
     */
    private void setRecipients(EmailAddressCollection collection, HashMap<String, String> recipients) {

        if (recipients == null || recipients.isEmpty()) {
            return;
        }

        for (Map.Entry<String, String> entry : recipients.entrySet()) {
            collection.add(entry.getValue(), entry.getKey());
        }

    }



    /**
     * With no original start time, the master id is used as it is. Otherwise
     * EWSItemUtils.findOccurrence looks the id up using folderId. A null result is only logged
     * here and is then passed to the bind in run.
     */
    private ItemId getItemId(final ExchangeService service, final String folderId, final String masterItemId,
                             final String originalStartTime) throws Exception {
        ItemId itemId;
        if (TextUtils.isEmpty(originalStartTime)) {
            itemId = new ItemId(masterItemId);
        } else {
            itemId = EWSItemUtils.findOccurrence(service, folderId, masterItemId, originalStartTime);
        }
        LogTimber.tag(TAG).v("ItemId: %s", (itemId == null) ? "not found." : itemId.getUniqueId());

        return itemId;
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    public static class SendResponseMessageResult implements EWSTaskResult {

        private int errorCode = 65632;

        private Exception exception = null;

        /**
         * Private constructors limit creation to this class; the field initializer in the task
         * uses the no-argument one.
         */
        private SendResponseMessageResult() {
        }

        private SendResponseMessageResult(int errorCode, Exception e) {
            this.errorCode = errorCode;
            this.exception = e;
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public void setErrorCode(final int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public Exception getException() {
            return this.exception;
        }

        @Override
        public void setException(final Exception exception) {
            this.exception = exception;
        }
    }

}
