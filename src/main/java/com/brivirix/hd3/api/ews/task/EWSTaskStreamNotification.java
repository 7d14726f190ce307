/*
 * Runs an Exchange streaming-notification subscription as an EWSTask and records whether it could
 * be started. run() builds the notifications object from the context, factory and service
 * inherited from EWSTask plus the caller's callback, turns reopening off, starts it, and stores an
 * error code and any exception in a StreamNotificationResult that getResult() returns.
 * stopNotification() may be called afterwards to stop the subscription that run() created.
 * Notifications themselves reach the callback, not the result.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;

import java.util.ArrayList;

public class EWSTaskStreamNotification extends EWSTask {
    private static final String TAG = EWSTaskStreamNotification.class.getSimpleName();

    /**
     * Handed unchanged to the notifications object, so change events go straight to the caller's
     * callback.
     */
    private final IEWSStreamingNotificationCb callback;
    /**
     * Created up front so getResult() returns a non-null result even before run() has finished.
     */
    private StreamNotificationResult result = new StreamNotificationResult();
    /**
     * Stays null until run() constructs it, and also stays null if construction throws;
     * stopNotification() depends on that null check.
     */
    private EWSStreamingNotifications notifications;

    public EWSTaskStreamNotification(Context context, DomainFactory domainFactory, IEWSStreamingNotificationCb callback) {
        super(context, domainFactory);
        this.callback = callback;
    }

    @Override
    public void run() {
        // Set to 0 once start() returns (it handles its own failures); stays 65632 if setting up
        // the notifications throws.
        int errorCode = 65632;
        Exception exception = null;

        try {
            notifications = new EWSStreamingNotifications(context, factory, service, this.callback);
            notifications.setConnectionReopen(false);
            notifications.start();
            errorCode = 0;

        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
        }

        // Both fields are written once, after the try, so on success the exception stays null and
        // the code is 0, while on failure the exception is kept for the caller.
        result.setErrorCode(errorCode);
        result.setException(exception);
    }

    @Override
    public EWSTaskResult getResult() {
        return result;
    }

    /**
     * Does nothing when run() has not yet assigned notifications.
     */
    public void stopNotification() {
        if (notifications != null) {
            LogTimber.tag(TAG).v("stopNotification() !");
            notifications.stop();
        }
    }

    /**
     * Carries the outcome of run(); run() only sets the error code and exception, so the
     * changed-item list and folder flag stay at their defaults unless another caller sets them.
     */
    public static class StreamNotificationResult implements EWSTaskResult {
        /**
         * Starts at the same non-zero code run() uses, so a result read before run() completes
         * looks like a failure.
         */
        private int errorCode = 65632;
        private Exception exception = null;

        /**
         * Null until setChangedItems() is called, so readers must handle null.
         */
        private ArrayList<String> changedItems = null;
        boolean isFolderChanged = false;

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

        public void setChangedItems(ArrayList<String> changedItems) {
            this.changedItems = changedItems;
        }

        public ArrayList<String> getChangedItems() {
            return changedItems;
        }

        public void setFolderChanged(boolean folderChanged) {
            isFolderChanged = folderChanged;
        }

        public boolean isFolderChanged() {
            return isFolderChanged;
        }
    }
}
