/*
 * Requests the server's list of time zones over EWS and keeps the map the task returns.
 * makeupEWSCommand builds the task with the GET_SERVER_TIME_ZONES command, handleResponse passes
 * the result to parseElement, and getTimezones exposes the map afterwards.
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
import com.brivirix.hd3.api.ews.task.EWSTaskGetServerTimeZones;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Get ServerTimeZones command job
 */
public class EWSJobGetServerTimeZones extends EWSJob {
    private static final String TAG = "EWSJobGetServerTimeZones";
    /**
     * Null until parseElement runs. It then holds whatever the result returned, possibly null,
     * replacing any earlier map.
     */
    private HashMap<String, String> timezones = null;
    private String errorDetails;

    public EWSJobGetServerTimeZones(
            final Context context,
            final CommandNotifier commandNotifier,
            final DomainFactory domainFactory) {
        super(context, commandNotifier, domainFactory);
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * The result must be a GetServerTimeZonesResult or the cast throws. The map and error details
     * are stored whatever the error code, and the code is returned unchanged.
     */
    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        int errorCode = result.getErrorCode();
        this.errorDetails = result.getException() == null ? null: result.getException().getMessage();
        timezones = ((EWSTaskGetServerTimeZones.GetServerTimeZonesResult)result).getServerTimeZones();
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties props)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");

        EWSTaskGetServerTimeZones ewsTask = new EWSTaskGetServerTimeZones(
                mContext,
                mDomainFactory);

        return new EWSCommandGeneral(mDomainFactory, props, ewsTask, EWSCommandBase.EWSCommand.GET_SERVER_TIME_ZONES);
    }

    /**
     * The request is not read; the job's result code is parseElement's.
     */
    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException,
            IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }

    /**
     * Returns the stored map itself, which is null before any response has been parsed.
     */
    public HashMap<String, String> getTimezones() {
        return this.timezones;
    }
}
