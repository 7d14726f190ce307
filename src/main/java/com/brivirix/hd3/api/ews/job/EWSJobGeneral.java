/*
 * Runs a caller-supplied EWSTask as a GENERAL_JOB command and returns the task's error code.
 * parseElement also keeps the message of any exception recorded in the task result, and
 * getErrorDetails returns it after the job has run.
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
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.Properties;

public class EWSJobGeneral extends EWSJob {
    private final EWSTask task;
    /**
     * Null until a response is parsed, and again whenever the task recorded no exception.
     */
    private String errorDetails;

    public EWSJobGeneral(Context context, CommandNotifier notifier, DomainFactory factory, EWSTask task) {
        super(context, notifier, factory);
        this.task = task;
    }

    @Override
    int parseElement(EWSTaskResult response) throws EWSResponseException, IOException {
        int errorCode = response.getErrorCode();
        // Overwritten on every parse; it can still be null when the recorded exception has no
        // message.
        this.errorDetails = response.getException() == null ? null : response.getException().getMessage();
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        // The same task instance is wrapped on every call, so its result reflects the latest run.
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.GENERAL_JOB);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }
}
