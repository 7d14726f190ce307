/*
 * Downloads one attachment for an account by running an EWSJobFetchAttachment and turns the
 * outcome into an integer status code. download parses the attachment's location for an owner id
 * and an attachment id, wraps a progress stream callback that reports through doProgressCallback
 * and doStatusCallback to the injected AttachmentDownloadCallback, then runs the job. The job is
 * kept in a field so forceStop can interrupt the fetch in progress. After a successful run, a MIME
 * type that changed to message/rfc822 on a file name with no extension leads to an .eml rename in
 * the repository.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxProgressStreamCallback;
import com.brivirix.hd3.api.base.ops.AttachmentProgressStreamCallback;
import com.brivirix.hd3.api.ews.EWSAttachmentUtils;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.job.EWSJobFetchAttachment;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.AttachmentDownloadCallback;
import com.brivirix.hd3.domain.model.AttachmentDownloader;
import com.brivirix.hd3.domain.repository.AttachmentRepository;

import kotlin.Unit;

import org.apache.commons.io.FilenameUtils;

public class EWSAttachmentSync extends EWSOperations implements AttachmentDownloader {
    private static final String TAG = "EWSAttachmentSync";

    @SuppressWarnings("unused")
    private static final int CHUNK_SIZE = 16 * 1024;

    @SuppressWarnings("unused")
    private static final long NOTIFY_CALLBACK_TIMEOUT_MILLIS = 3 * 1000;

    /**
     * May be null; doStatusCallback then skips reporting entirely.
     */
    private final AttachmentDownloadCallback callback;
    /**
     * Replaced by each download call and read by forceStop; it stays null until the first
     * download, which is why forceStop checks it.
     */
    private EWSJobFetchAttachment fetchAttachment;


    private AttachmentRepository attachmentRepository;

    public EWSAttachmentSync(Context context, AccountEntity account, CommandAlarm alarm,
                             AttachmentDownloadCallback callback,
                             final DomainFactory factory) {
        super(context, account, alarm, factory);

        this.callback = callback;
        attachmentRepository = factory.getAttachmentRepository();
    }

    @Override
    public int download(AttachmentEntity att, boolean background) {
        LogTimber.tag(TAG).v("download()");

        // A stopped operation returns 131086 before any location parsing or job work.
        if (isStopped()) {
            return 131086;
        }
        // Both ids come from the same location string, each parsed by its own FileReference.
        String ownerId = new EWSAttachmentUtils.FileReference(att.getLocation()).extractOwnerId();
        String attachmentId = new EWSAttachmentUtils.FileReference(att.getLocation()).extractAttachmentId();

        // The lambda returns Unit.INSTANCE because the callback parameter is a Kotlin function
        // type; isInterrupted is handed over with it.
        NxProgressStreamCallback progressCallback = new AttachmentProgressStreamCallback(
                att, (attachment, progress) -> {
                    doProgressCallback(attachment.getMessageKey(), attachment.getId(), attachment.getSize(), progress);
                    return Unit.INSTANCE;
                }, this::isInterrupted
        );

        fetchAttachment = new EWSJobFetchAttachment(mContext, this, att, ownerId, attachmentId, mDomainFactory, progressCallback);
        fetchAttachment.setTrySyncAtException(false);

        int errorCode;

        try {
            // Captured before run because the job may update att's MIME type; the comparison
            // afterwards detects that change.
            String oldMimeType = att.getMimeType();
            errorCode = fetchAttachment.run(mAccount, getProperties());
            if (errorCode == 0) {
                if (!TextUtils.equals(att.getMimeType(), oldMimeType)) {
                    // Example: a file named notes whose type becomes message/rfc822 has no
                    // extension, so it is stored as notes.eml with the new type, while report.msg
                    // keeps its name.
                    if ("message/rfc822".equalsIgnoreCase(att.getMimeType())) {
                        String name = att.getFileName();
                        String ext = FilenameUtils.getExtension(name);
                        if (TextUtils.isEmpty(ext) ){
                            name += ".eml";
                            // Only the repository row gets the new name; the local name string is
                            // not written back to att.
                            attachmentRepository.updateFileNameAndMimeType(att.getId(), name, att.getMimeType());

                        }
                    }
                }
            }
        } catch (EWSCommonException e) {
            e.printStackTrace();
            // Job errors keep their own status code, while any other exception maps to 65666.
            errorCode = e.getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 65666;
        }

        return errorCode;
    }

    @Override
    public void forceStop() {
        // Stops the base operation first, then aborts and interrupts the current fetch job if one
        // has been created.
        super.forceStop();

        LogTimber.tag(TAG).v("forceStop()");
        abort();

        if (fetchAttachment != null) {
            fetchAttachment.interrupted();
        }
    }

    /**
     * Progress updates are sent with status 1 and the given progress value.
     */
    public void doProgressCallback(long messageId, long attachmentId, long downloadSize, int progress) {
        LogTimber.tag(TAG).v("doProgressCallback()");
        this.doStatusCallback(messageId, attachmentId, downloadSize, 1, progress);
    }

    public void doStatusCallback(long messageId, long attachmentId, long size, int status, int progress) {
        LogTimber.tag(TAG).v("doStatusCallback()");
        if (callback != null) {
            // Exceptions thrown by the callback are logged and swallowed so a failing listener
            // does not end the download.
            try {
                callback.loadAttachmentStatus(messageId, attachmentId, size, status, progress);
            } catch (Exception e) {
                LogTimber.tag(TAG).v("RemoteException in loadAttachment: %s", e.getMessage());
            }
        }
    }
}
