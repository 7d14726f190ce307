/*
 * Asks the Exchange server for shared folders of the requested class types, and keeps the
 * resulting folder list and error message for the caller. makeupEWSCommand wraps an
 * EWSTaskGetSharedFolders in a general command. Which task constructor it uses depends on whether
 * both a meta folder id and an initiator address were supplied. handleResponse passes the task
 * result to parseElement, which records the error details and replaces the folder list. Callers
 * read getSharedCalendarFolders and getErrorDetails once the response has been handled.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskGetSharedFolders;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFoldersResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class EWSJobGetSharedFolders extends EWSJob {
    private static final String TAG = "EWSJobGetSharedFolders";
    private final Set<EWSClassType> classTypes;
    private final boolean findPublicFolder;
    /**
     * Null when built through the first constructor, which sends makeupEWSCommand down the branch
     * that uses findPublicFolder.
     */
    private final String metaFolderId;
    private String errorDetails;
    /**
     * Starts as an empty list, but parseElement replaces it with whatever the result returns,
     * which may be null, so callers of getSharedCalendarFolders must handle null.
     */
    private List<EWSSharedFolderInfo> sharedFolders = new ArrayList<>();
    private final String initiatorEmailAddress;
    private final String initiatorName;

    public EWSJobGetSharedFolders(final Context context,
                                  final CommandNotifier notifier,
                                  final Set<EWSClassType> classTypes,
                                  final boolean findPublicFolder,
                                  final String initiatorEmailAddress,
                                  DomainFactory domainFactory) {
        super(context, notifier, domainFactory);

        this.classTypes = classTypes;
        this.findPublicFolder = findPublicFolder;
        this.initiatorEmailAddress = initiatorEmailAddress;
        // No separate name is passed to this constructor, so the email address doubles as the
        // initiator name.
        this.initiatorName = initiatorEmailAddress;
        this.metaFolderId = null;
    }

    public EWSJobGetSharedFolders(final Context context,
                                  final CommandNotifier notifier,
                                  final Set<EWSClassType> classTypes,
                                  final String initiatorSmtpAddress,
                                  final String initiatorName,
                                  final String metaFolderId,
                                  DomainFactory domainFactory) {
        super(context, notifier, domainFactory);

        this.classTypes = classTypes;
        // This constructor never asks for public folders, although the flag only reaches the task
        // when metaFolderId or the initiator address is empty.
        this.findPublicFolder = false;
        this.initiatorEmailAddress = initiatorSmtpAddress;
        this.initiatorName = initiatorName;
        this.metaFolderId = metaFolderId;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");

        int errorCode = result.getErrorCode();
        // Keeps only the message text of the reported exception, or null when the task set no
        // exception.
        errorDetails = result.getException() == null ? null : result.getException().getMessage();
        // The cast assumes the task behind this job returns a GetSharedFoldersResult; any other
        // result type throws ClassCastException here.
        sharedFolders = ((GetSharedFoldersResult) result).getFolderInfo();

        LogTimber.tag(TAG).v("Parse result %d", errorCode);
        // Logs zero for a null list so that the count line itself cannot throw.
        LogTimber.tag(TAG).i("Shared folder count: %d",
                (sharedFolders == null) ? 0 : sharedFolders.size());
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");

        EWSTaskGetSharedFolders task;
        // Both metaFolderId and the initiator address must be non-empty to use the targeted task.
        // If either is null or empty, as in a job built by the first constructor, the task is
        // built from the class types, the public-folder flag and the address instead.
        if (TextUtils.isEmpty(metaFolderId) || TextUtils.isEmpty(initiatorEmailAddress)) {
            task = new EWSTaskGetSharedFolders(mContext, mDomainFactory, classTypes, findPublicFolder, initiatorEmailAddress);
        } else {
            task = new EWSTaskGetSharedFolders(mContext, mDomainFactory, classTypes, initiatorEmailAddress, initiatorName, metaFolderId);
        }

        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.GET_SHARED_CALENDAR_FOLDERS);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse resp)
            throws EWSResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        // Only the response's task result is parsed; the request argument is not consulted.
        EWSTaskResult result = resp.getResult();
        return parseElement(result);
    }

    /**
     * Returns the list from the last parseElement call, or the initial empty list if no response
     * has been handled yet.
     */
    public List<EWSSharedFolderInfo> getSharedCalendarFolders() {
        return sharedFolders;
    }
}
