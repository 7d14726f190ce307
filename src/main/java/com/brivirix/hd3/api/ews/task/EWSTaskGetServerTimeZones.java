/*
 * Asks the server for its time zone definitions and returns them as a map from time zone ID to
 * display name. On success run stores the map and sets code 0. Any exception leaves the map unset
 * and records the failure code and that exception. Callers read the outcome from getResult after
 * run.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import microsoft.exchange.webservices.data.property.complex.time.TimeZoneDefinition;

public class EWSTaskGetServerTimeZones extends EWSTask {
    private static final String TAG = "EWSTaskGetServerTimeZones";

    private GetServerTimeZonesResult taskResult = new GetServerTimeZonesResult();

    public EWSTaskGetServerTimeZones(
            Context context,
            DomainFactory factory) {
        super(context, factory);
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");
        int errorCode = 65632;
        Exception exception = null;

        try {
            HashMap<String, String> serverTimeZone = new HashMap<>();
            Collection<TimeZoneDefinition> collection = service.getServerTimeZones();
            for (Iterator<TimeZoneDefinition> it = collection.iterator(); it.hasNext(); ) {
                TimeZoneDefinition tzDef = it.next();
                // A repeated ID keeps the name from the last definition that has it.
                serverTimeZone.put(tzDef.getId(), tzDef.getName());
            }

            // The map is attached only when every definition has been read, so on failure
            // getServerTimeZones returns null.
            taskResult.setServerTimeZones(serverTimeZone);
            errorCode = 0;

        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 65632;
            exception = e;
            LogTimber.tag(TAG).v("run() failed.");
        }

        taskResult.setErrorCode(errorCode);
        taskResult.setException(exception);
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    /**
     * The defaults give the failure code, a null exception and a null map until run sets them.
     */
    public static class GetServerTimeZonesResult implements EWSTaskResult {
        private int errorCode = 65632;
        private Exception exception = null;
        private HashMap<String, String> timezones = null;

        private GetServerTimeZonesResult() {
        }

        private GetServerTimeZonesResult(int errorCode, Exception exception) {
            this.errorCode = errorCode;
            this.exception = exception;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public Exception getException() {
            return exception;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setServerTimeZones(HashMap<String, String> timezones) {
            this.timezones = timezones;
        }

        public HashMap<String, String> getServerTimeZones() {
            return timezones;
        }
    }
}
