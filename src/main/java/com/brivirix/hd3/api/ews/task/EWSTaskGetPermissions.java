/*
 * Reads permission details and effective rights for a list of folders in parallel. run adds the
 * credential's user name to the alias set. It then queues one EWSFolderPermissionBindThread per
 * folder on an EWSThreadPoolExecutor, executes them and gathers each task's permission and rights
 * into a map keyed by folder. The result object is replaced by one holding code 0, the last task
 * exception seen and that map.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.domain.DomainFactory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import kotlin.Pair;

import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.FolderPermission;

public class EWSTaskGetPermissions extends EWSTask {
    private static final String TAG = "EWSTaskGetPermissions";

    private GetPermissionsResult taskResult = new GetPermissionsResult();
    private final Set<String> alias;
    private final List<PermissionFolderInfo> folderInfos;
    
    public EWSTaskGetPermissions(
            Context context,
            DomainFactory factory,
            Set<String> alias,
            List<PermissionFolderInfo> folderInfos) {
        super(context, factory);

        this.alias = alias;
        this.folderInfos = folderInfos;
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");
        int errorCode = 65632;
        Exception exception = null;
        // The cast expects the service to hold WebCredentials. The add on the next line changes
        // the set passed to the constructor, so that set must be mutable and must not be null.
        final WebCredentials cred = (WebCredentials) service.getCredentials();
        alias.add(cred.getUser());

        HashMap<PermissionFolderInfo, Pair<FolderPermission, EnumSet<EffectiveRights>>> permissionInfo =
                new HashMap<>();

        // bind test.
        EWSThreadPoolExecutor threadPoolExecutor = new EWSThreadPoolExecutor(context, service, 4, 70L);
        // A null or empty folder list leaves the executor with no tasks, so the result holds an
        // empty map and no exception.
        if (folderInfos != null && !folderInfos.isEmpty()) {
            for (PermissionFolderInfo info : folderInfos) {
                EWSFolderPermissionBindThread folderPermissionThread =
                        new EWSFolderPermissionBindThread(alias, info);
                threadPoolExecutor.addTask(folderPermissionThread);
            }
        }

        if (threadPoolExecutor.hasTasks()) {
            ArrayList<EWSFolderPermissionBindThread> tasks = threadPoolExecutor.getTasks();
            LogTimber.tag(TAG).v("folder permission bind test count: %d", tasks.size());
            threadPoolExecutor.execute();

            LogTimber.tag(TAG).v("folder permission bind test done.");
            // Results are read only after execute returns. Each task's outcome stays on the task
            // object listed by getTasks.
            for (EWSFolderPermissionBindThread task : tasks) {
                FolderPermission fp = task.getFolderPermission();
                EnumSet<EffectiveRights> effectiveRights = task.getEffectiveRights();
                // A folder is kept when either value is present, so one half of the pair may be
                // null. Folders with neither value are left out of the map.
                if (fp != null || effectiveRights != null) {
                    permissionInfo.put(task.getFolder(), new Pair(fp, task.getEffectiveRights()));
                }

                // Later tasks overwrite earlier ones. For example, if the first and third of three
                // tasks fail, only the third task's exception is reported.
                if (task.getException() != null) {
                    exception = task.getException();
                }
            }
        }

        // The code is 0 even when some task failed, so callers must check getException as well.
        errorCode = 0;

        // Before run completes, getResult returns the initial object, with the failure code and a
        // null map.
        taskResult =
                new GetPermissionsResult(errorCode, exception);
        taskResult.setPermissionInfo(permissionInfo);
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    public static class GetPermissionsResult implements EWSTaskResult {
        private int errorCode = 65632;
        private Exception exception = null;
        HashMap<PermissionFolderInfo, Pair<FolderPermission, EnumSet<EffectiveRights>>> permissionInfo = null;

        private GetPermissionsResult() {
        }

        private GetPermissionsResult(int errorCode, Exception exception) {
            this.errorCode = errorCode;
            this.exception = exception;
        }

        public void setPermissionInfo(HashMap<PermissionFolderInfo, Pair<FolderPermission, EnumSet<EffectiveRights>>> permissionInfo) {
            this.permissionInfo = permissionInfo;
        }

        public HashMap<PermissionFolderInfo, Pair<FolderPermission, EnumSet<EffectiveRights>>> getPermissionInfo() {
            return permissionInfo;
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
    }
}
