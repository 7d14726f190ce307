/*
 * For each MeetingResponseInfo, run resolves an item id, either straight from the server id or
 * through an occurrence lookup when an instance id is given. responseMeeting then binds that item
 * and applies the response. The outcome is written into one MeetingResponseResult that run updates
 * in place and getResult returns.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSItemUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.item.ICalendarActionProvider;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.response.CalendarResponseMessage;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

/**
 * Sends accept, tentative or decline responses for a batch of meetings, one item at a time. A
 * failed item does not stop the rest; the result is 0 once any response was made.
 */
public class EWSTaskMeetingResponse extends EWSTask {

    private static final String TAG = "EWSTaskMeetingResponse";

    private final List<MeetingResponseInfo> responseInfoList;
    private MeetingResponseResult taskResult = new MeetingResponseResult();

    public EWSTaskMeetingResponse(final Context context, DomainFactory factory, final List<MeetingResponseInfo> responseInfoList) {
        super(context, factory);
        this.responseInfoList = responseInfoList;
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");
        int errorCode = 65632;
        Exception exception = null;

        // A null or empty list leaves errorCode at 65632.
        if (responseInfoList != null && !responseInfoList.isEmpty()) {
            for (MeetingResponseInfo info : responseInfoList) {
                final String serverId = info.serverId;
                final String instanceId = info.instanceId;
                ItemId itemId = null;

                try {
                    // Without an instance id the server id is used as is; with one,
                    // EWSItemUtils.findOccurrence locates that occurrence. A failed lookup is only
                    // printed: itemId stays null and the entry is skipped without a log line.
                    if (TextUtils.isEmpty(instanceId)) {
                        itemId = new ItemId(info.serverId);
                    } else {
                        itemId = EWSItemUtils.findOccurrence(service, null, serverId, instanceId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (itemId != null) {
                    // The flag is inverted here, so doNotSendResponse true means sendResponse
                    // false.
                    final boolean done = responseMeeting(service, itemId, !info.doNotSendResponse, info.response, info.comment);
                    if (done) {
                        errorCode = 0;
                    }
                    LogTimber.tag(TAG).v("Meeting response: %b, %d={%b:%s}[%s]", done, info.response, info.doNotSendResponse, info.comment, itemId);
                }
            }
        }

        taskResult.setErrorCode(errorCode);
        taskResult.setException(exception);
    }

    /**
     * Returns true only when the item binds, implements ICalendarActionProvider, has a response
     * code of 1, 2 or 3, and no call throws. Any exception is printed and gives false.
     */
    private boolean responseMeeting(final ExchangeService service,
                                    final ItemId itemId,
                                    final boolean sendResponse,
                                    final int response,
                                    final String customComment) {
        try {
            final Item item = Item.bind(service, itemId);
            CalendarResponseMessage<?> responseMessage = null;

            if (!(item instanceof ICalendarActionProvider)) {
                return false;
            }

            final ICalendarActionProvider responseAction = (ICalendarActionProvider) item;
            // A non-empty comment needs a response message object so a body can be attached.
            // Without one, the direct accept, decline or tentative call is used and sendResponse
            // is passed to it. An empty body is built either way but is only used with a message.
            final boolean useCustomComment = !TextUtils.isEmpty(customComment);
            final MessageBody body = new MessageBody(useCustomComment ? customComment : "");
            // Code 1 accepts, 2 accepts tentatively and 3 declines. For example, response 2 with
            // the comment "Running late" calls createAcceptMessage(true) and later sets that text
            // as the body. Response 2 with no comment calls acceptTentatively(sendResponse).
            switch (response) {
                case 1:
                    if (useCustomComment) {
                        responseMessage = responseAction.createAcceptMessage(false);
                    } else {
                        responseAction.accept(sendResponse);
                    }
                    break;
                case 3:
                    if (useCustomComment) {
                        responseMessage = responseAction.createDeclineMessage();
                    } else {
                        responseAction.decline(sendResponse);
                    }
                    break;
                case 2:
                    if (useCustomComment) {
                        responseMessage = responseAction.createAcceptMessage(true);
                    } else {
                        responseAction.acceptTentatively(sendResponse);
                    }
                    break;
                default:
                    LogTimber.tag(TAG).v("unknown response : %d", response);
                    return false;
            }

            // A built message goes out only when sendResponse is true; otherwise it is saved, as
            // the direct calls do, so the response is still recorded.
            if (responseMessage != null) {
                responseMessage.setBody(body);
                if (sendResponse) {
                    responseMessage.send();
                } else {
                    responseMessage.calendarSave();
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    public static class MeetingResponseResult implements EWSTaskResult {

        /**
         * Holds the failure code 65632 until run sets it.
         */
        private int errorCode = 65632;
        private Exception exception = null;

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public void setException(Exception exception) {
            this.exception = exception;
        }
    }
}
