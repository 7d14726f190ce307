/*
 * Sends meeting responses by running EWSJobMeetingResponse on a list of MeetingResponseInfo items.
 * sendMeetingResponse first deletes the request's draft message when one is given. It then wraps
 * the request in a one-item list and reports true unless the job throws JobCommonException.
 * execute runs the same job for a caller-supplied list and returns nothing, without using the
 * folder id.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.ops.MeetingResponseOperation;
import com.brivirix.hd3.api.ews.job.EWSJobMeetingResponse;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.DeleteOptionParam;
import com.brivirix.hd3.domain.model.MeetingResponseInfo;
import com.brivirix.hd3.domain.model.MeetingResponseRequest;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EWSMeetingResponder extends EWSOperations implements MeetingResponseOperation {

    public EWSMeetingResponder(Context context, AccountEntity account, CommandAlarm commandAlarm,
                               final DomainFactory factory) {
        super(context, account, commandAlarm, factory);

    }

    public boolean sendMeetingResponse(@NotNull MeetingResponseRequest req) {
        MessageRepository messageRepo = mDomainFactory.getMessageRepository();
        // -1 means there is no draft; otherwise the draft is deleted before the response is sent,
        // even if sending later fails.
        if (req.mDraftMessageId != -1L) {
           messageRepo.deleteMessageById(req.mDraftMessageId, DeleteOptionParam.None);
        }

        List<MeetingResponseInfo> messages = Lists.newArrayList();
        MeetingResponseInfo reqMsg = new MeetingResponseInfo(req, messageRepo);
        messages.add(reqMsg);

        final EWSJobMeetingResponse job = new EWSJobMeetingResponse(mContext, this, messages, mDomainFactory);
        try {
            // The job's return code is not inspected; true only means run completed without
            // throwing.
            job.run(mAccount, getProperties());
            return true;
        } catch (JobCommonException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void execute(String folderId, final List<MeetingResponseInfo> messages) {
        // Job exceptions are printed and not rethrown, so callers get no signal of failure.
        final EWSJobMeetingResponse job = new EWSJobMeetingResponse(mContext, this, messages, mDomainFactory);
        int errorCode = 65632;
        try {
            errorCode = job.run(mAccount, getProperties());
        } catch (JobCommonException e) {
            e.printStackTrace();
        }
    }
}
