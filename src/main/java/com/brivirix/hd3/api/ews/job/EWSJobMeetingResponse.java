/*
 * Sends one or more meeting responses to the Exchange server as a single job and reports the
 * outcome as an error code plus a message. makeupEWSCommand wraps the whole list of
 * MeetingResponseInfo in one EWSTaskMeetingResponse. handleResponse passes the task result to
 * parseElement, which keeps only the error code and the exception message, so no per-response data
 * is retained.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskMeetingResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class EWSJobMeetingResponse extends EWSJob {
    private static final String TAG = "EWSJobMeetingResponse";
    /**
     * Package-visible and handed to the task as is; the job itself never reads or changes its
     * entries.
     */
    final List<MeetingResponseInfo> infoList;
    private String errorDetails;

    public EWSJobMeetingResponse(final Context context,
                                 final CommandNotifier notifier,
                                 final List<MeetingResponseInfo> infoList,
                                 DomainFactory domainFactory) {
        super(context, notifier, domainFactory);

        this.infoList = infoList;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        int errorCode = result.getErrorCode();
        // Null when the task set no exception, otherwise its message, which getErrorDetails later
        // returns.
        errorDetails = result.getException() == null ? null : result.getException().getMessage();
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException {
        // Every response in the list goes into one task, so they are all sent as a single command.
        EWSTaskMeetingResponse task = new EWSTaskMeetingResponse(mContext, mDomainFactory, infoList);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.MEETING_RESPONSE);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse resp)
            throws EWSResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = resp.getResult();
        return parseElement(result);
    }
}
