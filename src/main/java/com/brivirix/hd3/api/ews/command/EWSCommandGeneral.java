/*
 * Runs one EWS task as a command. The constructor copies the two timeouts from the command's
 * EWSCommand entry and wraps the task in an EWSRequestGeneral on the shared client. makeupResponse
 * then executes that request and wraps the reply in an EWSResponseGeneral.
 */
package com.brivirix.hd3.api.ews.command;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequestGeneral;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.response.EWSResponseGeneral;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.http.NxConnectionResponseBase;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.IOException;
import java.util.Properties;

public class EWSCommandGeneral extends EWSCommandBase<EWSRequestGeneral, EWSResponseGeneral> {
    private static final String TAG = "EWSCommandGeneral";
    /**
     * Starts at -1 but is always overwritten in the constructor from the EWSCommand entry.
     */
    private int mTimeout = -1;
    private int mDisconnTimeout = -1;
    private FileManager mFileManager;

    public EWSCommandGeneral(DomainFactory factory, Properties props, EWSTask task, EWSCommand command) throws EWSClientException, IOException {
        super(factory, props);
        LogTimber.tag(TAG).v("EWSCommandGeneral() constructor");

        LogTimber.tag(TAG).v("Command: %s", command.description());
        mTimeout = command.timeout();
        mDisconnTimeout = command.disconnectTimeout();
        mFileManager = factory.getFileManager();
        mRequest = new EWSRequestGeneral(mClient, task, command);
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws EWSClientException, EWSResponseException, IOException {
        LogTimber.tag(TAG).v("makeupResponse()");

        NxConnectionResponseBase response = null;

        notifier.onRequestPrepared(mRequest, mDisconnTimeout);

        try {
            response = mClient.execute(mRequest, mTimeout, null);
        } finally {
            notifier.onRequestExecuted(mRequest, response, mDisconnTimeout);
        }

        mResponse = new EWSResponseGeneral(mFileManager, response, ((EWSResponse) response).getResult());
    }
}
