/*
 * Runs one shared-folder hierarchy fetch for an account against its owner account and turns the
 * outcome into a GetSharedFoldersResult. run builds a GetSharedFolderHierarchy worker and passes
 * it the account's address and sync key. It then copies the folder list, the hierarchy-sync flag,
 * the new sync state and the capability flags from the worker into the result. getResult returns
 * null until run has finished once, because the result field has no initial value.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.google.common.collect.Sets;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFolderHierarchy;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFoldersResult;
import com.brivirix.hd3.api.ews.task.folder.SharedFolderParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.status.EWSCapability;

import java.util.List;
import java.util.Set;

public class EWSTaskGetSharedFolderHierarchy extends EWSTask {

    private static final String TAG = "EWSTaskGetSharedFolderHierarchy";

    private final   Set<EWSClassType>   allowClassType;

    private GetSharedFoldersResult taskResult;
    private final AccountEntity account;
    private final AccountEntity ownerAccount;

    public EWSTaskGetSharedFolderHierarchy(final Context context, DomainFactory factory, final Set<EWSClassType> classTypes, final AccountEntity account, final AccountEntity ownerAccount) {
        super(context, factory);
        this.allowClassType = classTypes;
        this.account = account;
        this.ownerAccount = ownerAccount;
    }

    @Override
    public void run() {
        // Stays at the failure code 65632 unless execute returns without throwing.
        int errorCode = 65632;
        Exception exception = null;
        List<EWSSharedFolderInfo> infos = null;

        GetSharedFolderHierarchy findFolder = new GetSharedFolderHierarchy(context, service, account, ownerAccount, allowClassType, factory);
        // A stored key of "0", in any case, is sent as an empty key, so it is handled the same as
        // no earlier sync; a null key is passed on as null.
        String syncKey = account.getSyncKey();
        if (syncKey != null && syncKey.equalsIgnoreCase("0")) {
            syncKey = "";
        }

        SharedFolderParam.HierarchyParam param = new SharedFolderParam.HierarchyParam(account.getEmailAddress(), syncKey);

        try {
            infos = findFolder.execute(param);
            errorCode = 0;
        } catch (Exception e) {
            exception = e;
            LogTimber.tag(TAG).wtf(e);
        }

        // The result is built on failure too: infos stays null, and the sync flag, sync state and
        // capabilities are still read from the worker after the failed call.
        taskResult = new GetSharedFoldersResult(errorCode, exception);
        taskResult.setFolderInfo(infos);
        taskResult.setCanSyncHierarchy(findFolder.canSyncHierarchy());
        taskResult.setSyncState(findFolder.getNewSyncState());

        // Each flag the worker reports adds one capability, so the set holds none, one or both
        // entries.
        Set<EWSCapability> capabilities = Sets.newHashSet();

        if (findFolder.isSendMail()) {
            capabilities.add(EWSCapability.SEND_MAIL);
        }

        if (findFolder.isRootFolderManage()) {
            capabilities.add(EWSCapability.CREATE_ROOT_SUBFOLDER);
        }

        taskResult.setEWSCapability(capabilities);

    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }
}
