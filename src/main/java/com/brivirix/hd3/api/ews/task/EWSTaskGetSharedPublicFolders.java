/*
 * Fetches the public folders of the allowed class types for the signed-in user and stores them in
 * a GetSharedFoldersResult. run makes one GetPublicFolders call with the credential user name, and
 * getResult returns an empty default result until run has finished.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.folder.GetPublicFolders;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFoldersResult;
import com.brivirix.hd3.api.ews.task.folder.SharedFolderParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.credential.WebCredentials;

public class EWSTaskGetSharedPublicFolders extends EWSTask {

    private static final String TAG = "EWSTaskGetSharedFolders";

    private final   Set<EWSClassType>   allowClassType;

    private GetSharedFoldersResult taskResult = new GetSharedFoldersResult();

    public EWSTaskGetSharedPublicFolders(final Context context, DomainFactory factory, final Set<EWSClassType> classTypes) {
        super(context, factory);
        this.allowClassType = classTypes;
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");
        int errorCode = 65632;
        Exception exception = null;
        List<EWSSharedFolderInfo> calendarInfos = Lists.newArrayList();

        // This sits outside the try, so credentials of another type make run throw rather than
        // record a failure.
        final WebCredentials credentials = (WebCredentials) service.getCredentials();
        final String username = credentials.getUser();

        try {
            final SharedFolderParam.StringParam param = new SharedFolderParam.StringParam(username);
            final GetPublicFolders findFolder = new GetPublicFolders(context, service, allowClassType, factory);
            final List<EWSSharedFolderInfo> tmpInfos = findFolder.execute(param);

            // A null or empty list leaves the result list empty but still counts as success, with
            // error code 0.
            if (tmpInfos != null && !tmpInfos.isEmpty()) {
                calendarInfos.addAll(tmpInfos);
                LogTimber.tag(TAG).i("%d public calendar folder(s) found.", tmpInfos.size());
            }

            errorCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 65632;
            exception = e;
            LogTimber.tag(TAG).v("run() failed.");
        }

        // On failure the list is empty, since it is only filled after execute returns.
        taskResult = new GetSharedFoldersResult(errorCode, exception);
        taskResult.setFolderInfo(calendarInfos);
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }
}
