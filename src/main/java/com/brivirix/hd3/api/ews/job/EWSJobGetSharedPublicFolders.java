/*
 * Fetches public shared folders of the given class types from the Exchange server.
 * makeupEWSCommand wraps an EWSTaskGetSharedPublicFolders in a general command. handleResponse
 * hands the task's result to parseElement, which records the error code, the error message and the
 * folder list. The folder list and the message are then read through getSharedPublicFolders and
 * getErrorDetails.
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
import com.brivirix.hd3.api.ews.task.EWSTaskGetSharedPublicFolders;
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

public class EWSJobGetSharedPublicFolders extends EWSJob {
    private static final String TAG = "EWSJobGetSharedPublicFolders";
    private final Set<EWSClassType> classTypes;
    private String errorDetails;
    /**
     * Empty until a response is parsed; afterwards it holds whatever the result returned, which
     * may be null.
     */
    private List<EWSSharedFolderInfo> sharedFolders = new ArrayList<>();

    public EWSJobGetSharedPublicFolders(final Context context,
                                        final CommandNotifier notifier,
                                        final Set<EWSClassType> classTypes,
                                        DomainFactory domainFactory) {
        super(context, notifier, domainFactory);
        this.classTypes = classTypes;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");

        int errorCode = result.getErrorCode();
        // Only the message text of the reported exception is kept, or null when none was set.
        errorDetails = result.getException() == null ? null : result.getException().getMessage();
        // Assumes the result is a GetSharedFoldersResult, the same result type the shared-folder
        // job casts to.
        sharedFolders = ((GetSharedFoldersResult) result).getFolderInfo();

        LogTimber.tag(TAG).v("Parse result %d", errorCode);
        LogTimber.tag(TAG).i("Shared folder count: %d",
                (sharedFolders == null) ? 0 : sharedFolders.size());
        // The result's own error code is passed back unchanged as the job's status.
        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");
        // Only the class types parameterise this request; no initiator or folder id is involved.
        EWSTaskGetSharedPublicFolders task = new EWSTaskGetSharedPublicFolders(mContext, mDomainFactory, classTypes);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.GET_SHARED_CALENDAR_FOLDERS);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse resp)
            throws EWSResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EWSClientException, IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        final EWSTaskResult result = resp.getResult();
        return parseElement(result);
    }

    /**
     * Meant to be read after handleResponse; before that it returns the initial empty list.
     */
    public List<EWSSharedFolderInfo> getSharedPublicFolders() {
        return sharedFolders;
    }
}
