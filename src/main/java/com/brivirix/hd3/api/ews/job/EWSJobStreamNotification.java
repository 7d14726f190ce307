/*
 * Runs a streaming notification subscription over EWS and lets the caller stop it.
 * startNotification builds an EWSTaskStreamNotification around the callback, wraps it in an
 * EWSCommandGeneral tagged STREAM_NOTIFICATION, waits for sendCommand to return and reports the
 * result's error code. The class implements CommandNotifier only to pass each request and response
 * event on to the notifier given at construction. stopNotification acts on the task from the
 * latest start, so it does nothing before the first one.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxCommonResponse;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.response.EWSResponseGeneral;
import com.brivirix.hd3.api.ews.task.EWSTaskStreamNotification;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxCommonRequest;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;

import java.io.IOException;
import java.util.Properties;

public class EWSJobStreamNotification implements CommandNotifier {

    private static final String TAG = EWSJobStreamNotification.class.getSimpleName();
    private final Properties properties;
    private final Context context;
    private final IEWSStreamingNotificationCb callback;
    private final DomainFactory domainFactory;
    private final CommandNotifier notifier;
    /**
     * Replaced on each startNotification call, so a stop reaches only the most recent task.
     */
    private EWSTaskStreamNotification notification;
    /**
     * Left unchanged from the previous run when building or sending throws.
     */
    private EWSTaskStreamNotification.StreamNotificationResult result;

    public EWSJobStreamNotification(Context context, CommandNotifier notifier, DomainFactory factory, Properties properties,
                                    IEWSStreamingNotificationCb callback) {
        this.context = context;
        this.properties = properties;
        this.callback = callback;
        this.domainFactory = factory;
        this.notifier = notifier;
    }

    public int startNotification() {
        LogTimber.tag(TAG).v("startNotification()");

        // Stays 65632 if building or sending the command throws. Otherwise it is the result's
        // error code.
        int res = 65632;
        // The task is stored in the field before the try, so stopNotification can reach it while
        // sendCommand has not yet returned.
        notification = new EWSTaskStreamNotification(context, domainFactory, callback);
        try {
            EWSCommandGeneral cmd = new EWSCommandGeneral(
                    domainFactory,
                    properties,
                    notification,
                    EWSCommandBase.EWSCommand.STREAM_NOTIFICATION);
            // Passing this as the notifier routes command events through the three forwarding
            // methods below to the outer notifier.
            EWSResponseGeneral resp = cmd.sendCommand(this);
            // The cast expects the result type produced by EWSTaskStreamNotification; a mismatch
            // is caught by the generic catch below and res keeps its initial value.
            result = (EWSTaskStreamNotification.StreamNotificationResult) resp.getResult();
            res = result.getErrorCode();
        } catch (EWSClientException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public void stopNotification() {
        LogTimber.tag(TAG).v("stopNotification()");

        if (notification != null) {
            notification.stopNotification();
        }
    }

    @Override
    public void onRequestPrepared(NxCommonRequest request, int commandId) {
        notifier.onRequestPrepared(request, commandId);
    }

    @Override
    public void onRequestExecuted(NxCommonRequest request, NxConnectionResponseBase response, int commandId) {
        notifier.onRequestExecuted(request, response, commandId);
    }

    @Override
    public void onResponsePrepared(NxCommonRequest request, NxCommonResponse response) {
        notifier.onResponsePrepared(request, response);
    }
}
