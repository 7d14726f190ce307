/*
 * Collects shared folders of the allowed class types into one list for a GetSharedFoldersResult.
 * run picks one of three top-level fetchers from the constructor inputs. For each folder that
 * fetch returns, it runs a child-folder fetch and appends the children not already listed by
 * unique id. Any exception ends the walk and is stored in the result along with the folders
 * collected so far. getResult returns an empty default result until run has finished.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.folder.AbstractGetSharedMailbox;
import com.brivirix.hd3.api.ews.task.folder.GetSharedChildFolders;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFoldersFromInitiator;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFoldersResult;
import com.brivirix.hd3.api.ews.task.folder.GetSharedMailboxMetaData;
import com.brivirix.hd3.api.ews.task.folder.GetSharedShortcutFolders;
import com.brivirix.hd3.api.ews.task.folder.SharedFolderParam;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.credential.WebCredentials;

public class EWSTaskGetSharedFolders extends EWSTask {

    private static final String TAG = "EWSTaskGetSharedFolders";

    private final Set<EWSClassType> allowClassType;
    private final String initiatorEmailAddress;
    private final String initiatorName;
    private final String metaFolderId;
    private final boolean findPublicFolder;

    private GetSharedFoldersResult taskResult = new GetSharedFoldersResult();

    /**
     * Uses the address as both the initiator address and the display name, and leaves metaFolderId
     * null, so run never takes the metadata path for objects built here.
     */
    public EWSTaskGetSharedFolders(final Context context, DomainFactory factory, final Set<EWSClassType> classTypes, final boolean isPublicFolders, final String initiatorSmtpAddress) {
        super(context, factory);
        this.allowClassType = classTypes;
        this.findPublicFolder = isPublicFolders;
        this.initiatorEmailAddress = initiatorSmtpAddress;
        this.initiatorName = initiatorSmtpAddress;
        this.metaFolderId = null;
    }

    /**
     * With a non-empty metaFolderId and address, run reads the shared mailbox metadata for that
     * folder.
     */
    public EWSTaskGetSharedFolders(final Context context, DomainFactory factory, final Set<EWSClassType> classTypes, final String initiatorSmtpAddress, final String initiatorName, final String metaFolderId) {
        super(context, factory);
        this.findPublicFolder = false;
        this.allowClassType = classTypes;
        this.initiatorEmailAddress = initiatorSmtpAddress;
        this.initiatorName = initiatorName;
        this.metaFolderId = metaFolderId;
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");

        int errorCode = 65632;
        Exception exception = null;
        List<EWSSharedFolderInfo> calendarInfos = Lists.newArrayList();

        // The cast sits outside the try, so credentials of another type make run throw instead of
        // returning a failure result.
        final WebCredentials credentials = (WebCredentials) service.getCredentials();
        final String username = credentials.getUser();

        try {
            AbstractGetSharedMailbox findFolder = null;
            SharedFolderParam param = null;

            // Order matters: the metadata path needs both values. Otherwise an empty initiator
            // means the signed-in user's shortcut folders, and a non-empty initiator means the
            // folders that user shared. For example, a null metaFolderId with a non-empty
            // initiator goes to the third branch.
            if (!TextUtils.isEmpty(metaFolderId) && !TextUtils.isEmpty(initiatorEmailAddress)) {
                findFolder = new GetSharedMailboxMetaData(context, service, allowClassType, factory);
                param = new SharedFolderParam.MetaParam(initiatorEmailAddress, initiatorName, metaFolderId);
            } else if (TextUtils.isEmpty(initiatorEmailAddress)) {
                findFolder = new GetSharedShortcutFolders(context, service, allowClassType, factory);
                param = new SharedFolderParam.StringParam(username);
            } else {
                findFolder = new GetSharedFoldersFromInitiator(context, service, allowClassType, factory);
                param = new SharedFolderParam.StringParam(initiatorEmailAddress);
            }

            if (findFolder == null || param == null) {
                throw NPDebug.shouldNotBeHere();
            }

            List<EWSSharedFolderInfo> tmpInfos = findFolder.execute(param);

            if (tmpInfos != null && !tmpInfos.isEmpty()) {
                calendarInfos.addAll(tmpInfos);
                LogTimber.tag(TAG).i("%d shared calendar folder(s) found.", tmpInfos.size());
            }


            // Only first-level folders are expanded; children found here are not searched for
            // their own children.
            if (tmpInfos != null && !tmpInfos.isEmpty()) {
                // The loop walks the first-level list captured when it starts, so reassigning
                // tmpInfos inside it does not change which parents are visited.
                for (EWSSharedFolderInfo tmpInfo : tmpInfos) {
                    findFolder = new GetSharedChildFolders(context, service, allowClassType, factory);
                    param = new SharedFolderParam.ChildParam(tmpInfo.getFolderId(), tmpInfo.getShareUserAddress(), tmpInfo.getSharedUserName());
                    tmpInfos = findFolder.execute(param);

                    if (tmpInfos != null && !tmpInfos.isEmpty()) {
                        // Children are compared with everything collected so far, including
                        // children of earlier parents. For example, if two parents both return a
                        // child with the same unique id, only the one found first is kept.
                        ArrayList<EWSSharedFolderInfo> duplicateItems = new ArrayList<>();
                        // Skip child folders that are already in the list.
                        for (EWSSharedFolderInfo calendarInfo : calendarInfos) {
                            for (EWSSharedFolderInfo item : tmpInfos) {
                                if (TextUtils.equals(item.getFolderUniqueId(), calendarInfo.getFolderUniqueId())) {
                                    duplicateItems.add(item);
                                    break;
                                }
                            }
                        }
                        tmpInfos.removeAll(duplicateItems);
                        calendarInfos.addAll(tmpInfos);
                        // The logged count is taken after duplicates were removed.
                        LogTimber.tag(TAG).i("%d shared sub calendar folder(s) found on [%s]", tmpInfos.size(), EWSDebugUtils.toShortString(tmpInfo.getFolderUniqueId()));
                    }
                }
            }
            errorCode = 0;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = 65632;
            exception = e;
            LogTimber.tag(TAG).v("run() failed.");
        }

        // On failure, calendarInfos still holds the folders gathered before the exception, so a
        // partial list is returned with the error.
        taskResult = new GetSharedFoldersResult(errorCode, exception);
        taskResult.setFolderInfo(calendarInfos);

    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }
}
