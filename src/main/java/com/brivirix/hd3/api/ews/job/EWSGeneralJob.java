/*
 * Lets a job run arbitrary EWS work through a general command: a subclass supplies runTask, which
 * receives an ExchangeService and returns a result, and this class wraps itself in an
 * EWSGeneralTask inside an EWSCommandGeneral tagged with the command type given at construction.
 * When the response arrives, handleResponse pulls the task result out and parseElement returns
 * that result's error code as the job status.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSGeneralTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class EWSGeneralJob extends EWSJob {

    /**
     * Command type given to every EWSCommandGeneral this job builds, including one rebuilt for a
     * retry.
     */
    private final EWSCommandBase.EWSCommand ewsCommand;

    public EWSGeneralJob(Context context, EWSCommandBase.EWSCommand command, CommandNotifier handler, DomainFactory domainFactory) {
        super(context, handler, domainFactory);

        ewsCommand = command;
    }

    @Nullable
    public abstract EWSTaskResult runTask(@NotNull ExchangeService service);


    @Override
    int parseElement(EWSTaskResult res) throws EWSResponseException, IOException {
        return res.getErrorCode();
    }

    @Nullable
    @Override
    public String getErrorDetails() {
        return null;
    }


    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        EWSGeneralTask task = new EWSGeneralTask<>(mContext, mDomainFactory, this);
        return new EWSCommandGeneral(mDomainFactory, prop, task, ewsCommand);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {

        EWSTaskResult res = response.getResult();
        // Goes through this instance's parseElement, so the status is the task's error code unless
        // a subclass overrides that method.
        return parseElement(res);
    }


}
