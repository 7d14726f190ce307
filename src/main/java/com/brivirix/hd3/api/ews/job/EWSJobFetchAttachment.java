/*
 * Downloads one attachment into a temporary file in the cache folder, then copies it into app
 * storage through the FileManager. makeupEWSCommand creates the temp file and an
 * EWSTaskFetchAttachment for the owner and attachment ids, and keeps the command's request so
 * interrupted can abort it from another thread. After the response, parseElement reads the task
 * result, records any error message, and on success stores the file with a MIME type and removes
 * the temp copy.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.http.NxProgressStreamCallback;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskFetchAttachment;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.utils.MimeTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class EWSJobFetchAttachment extends EWSJob {
    private final static String TAG = "EWSJobFetchAttachment";

    private final AttachmentEntity attachment;
    private final String ownerId;
    private final String attachmentId;
    private final NxProgressStreamCallback callback;
    /**
     * Read and written only under this object's lock, together with request, so interrupted and
     * the running job see the same values.
     */
    private boolean isInterrupted;
    private EWSRequest request;
    private String errorDetails;

    public EWSJobFetchAttachment(
            Context context,
            CommandNotifier handler,
            AttachmentEntity attachment,
            String ownerId,
            String attachmentId,
            DomainFactory domainFactory,
            NxProgressStreamCallback callback) {
        super(context, handler, domainFactory);

        this.attachment = attachment;

        this.ownerId = ownerId;
        this.attachmentId = attachmentId;

        this.callback = callback;
    }

    public synchronized void interrupted() {
        // If no request has been recorded yet, only the flag is set; parseElement still sees it
        // and returns the interrupted status.
        if (request != null)
            request.abort();
        this.isInterrupted = true;
    }

    public synchronized void setRequest(EWSRequest request) {
        this.request = request;
    }

    private synchronized boolean isInterrupted() {
        return this.isInterrupted;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(EWSTaskResult res) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        final EWSTaskFetchAttachment.FetchAttachmentResult taskResult =
                (EWSTaskFetchAttachment.FetchAttachmentResult)res;

        final int status = taskResult.getErrorCode();
        // Captured before the interrupt check, so getErrorDetails reflects the task's exception
        // even for an interrupted fetch.
        errorDetails = taskResult.getException() == null ? null : taskResult.getException().getMessage();
        if (isInterrupted()) {
            // This fixed status takes precedence over the task's own code, and nothing is saved.
            return 131086;
        }

        if (status == 0) {
            File outputFile = taskResult.getOutputFile();
            // A success code without the file on disk is treated as a response error.
            if (!outputFile.exists()) {
                throw new EWSResponseException("failed to get attachment file.(not exist)");
            }
            String contentType = taskResult.getContentType();
            // The MIME type is resolved from the server content type together with the file name
            // before saving.
            attachment.setMimeType(MimeTable.getMimeType(contentType, attachment.getFileName()));
            InputStream inputStream = new FileInputStream(outputFile);
            try {
                mFileManager.saveAttachment(inputStream, attachment);
            } finally {
                // The temp file is deleted whether or not saving succeeds.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            }
            // callback.end runs only after a successful save; a failed save throws past it.
            callback.end();
        }

        return status;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");
        File cacheDir = mFileManager.getCacheDir();
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            LogTimber.tag(TAG).wtf("failed to create attachment cache folder");
            throw new IOException("failed to create attachment cache folder");
        }
        // Each call makes a new temp file, so a retry, which rebuilds the command, writes to a
        // fresh file.
        File tempOutput = File.createTempFile("attachment_file", null, cacheDir);

        EWSTaskFetchAttachment task = new EWSTaskFetchAttachment(mContext, mDomainFactory, ownerId, attachmentId, tempOutput, callback);
        EWSCommandGeneral command = new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.LOAD_ATTACHMENT);
        // Recording the request here lets interrupted abort the command that is about to be sent,
        // including one rebuilt on retry.
        setRequest(command.getRequest());
        return command;
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult res = response.getResult();
        return parseElement(res);
    }
}
