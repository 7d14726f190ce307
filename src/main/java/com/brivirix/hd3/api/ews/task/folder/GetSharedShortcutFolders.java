/*
 * Collects the user's shared-folder shortcuts and turns each into a shared entry, binding their
 * folders through a thread pool first. execute gets items from SearchShortcutTask, wraps each in
 * an EWSFolderBindThread, runs the executor, then reads each task's folder and rights in the order
 * getTasks returns them. A readable folder becomes a full folder entry; a shortcut whose folder
 * was not bound or grants no rights becomes a free/busy-only entry, but only for type 65 with an
 * address, and is dropped otherwise.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.api.ews.task.EWSFolderBindThread;
import com.brivirix.hd3.api.ews.task.EWSThreadPoolExecutor;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.model.ews.PermissionRights;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

/**
 * 스레드를 이용하여 메일박스 정보를 가져온다.
 */
public class GetSharedShortcutFolders extends AbstractGetSharedMailbox<SharedFolderParam> {
    private static final String TAG = "GetSharedShortcutFolders";

    public GetSharedShortcutFolders(Context context,
                                    ExchangeService service,
                                    Set<EWSClassType> allowClassTypes,
                                    DomainFactory factory) {
        super(context, service, allowClassTypes, factory);
    }

    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam param) throws Exception {
        SearchShortcutTask searchShortcutTask = new SearchShortcutTask(service);
        List<SearchShortcutTask.ShortcutItem> shortcutItems = searchShortcutTask.search();

        // The executor is created for this call and only gathers tasks in the loop; nothing runs
        // until execute() below.
        EWSThreadPoolExecutor threadPoolExecutor = new EWSThreadPoolExecutor(context, service, 4, 70L);
        for (SearchShortcutTask.ShortcutItem item : shortcutItems) {
            threadPoolExecutor.addTask(new EWSFolderBindThread(item.klass,
                    item.folderId,
                    item.emailAddress,
                    item.displayName,
                    item.shortcutName,
                    item.mailboxType, item.wlinkFlagsValue));
        }

        List<EWSSharedFolderInfo> folderInfos = new ArrayList<>();

        // With no shortcuts there are no tasks, and the empty list is returned without running the
        // executor.
        if (threadPoolExecutor.hasTasks()) {
            // The list is taken before execution so that results are read afterwards from these
            // same task objects.
            ArrayList<EWSFolderBindThread> tasks = threadPoolExecutor.getTasks();

            LogTimber.tag(TAG).v("folder bind test count: %d", tasks.size());
            threadPoolExecutor.execute();
            LogTimber.tag(TAG).v("folder bind test done.");
            for (EWSFolderBindThread task : tasks) {
                Folder folder = task.getFolder();
                boolean useFreeBusy = false;
                // A null folder and a rights set that PermissionRights.isNone accepts both send
                // the shortcut down the free/busy path.
                if (folder == null) {
                    useFreeBusy = true;
                } else {
                    EnumSet<PermissionRights> effectiveRights = EWSConverterKt.toPermissionRights(task.getEffectiveRights());
                    if (PermissionRights.isNone(effectiveRights)) {
                        useFreeBusy = true;
                    }
                }

                if (!useFreeBusy) {
                    EWSSharedFolderInfo.FolderId.AssociateType associateType;
                    // Only the exact flags value 1050112 gives ReadOnly; any other value, even one
                    // sharing some of its bits, gives AssociateFolder.
                    if (task.getWlinkFlagsValue() == 1050112) {
                        associateType = EWSSharedFolderInfo.FolderId.AssociateType.ReadOnly;

                    } else {
                        associateType = EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder;
                    }

                    // Folder class, names and ids come from the bound folder, while address,
                    // display name, shortcut name and mailbox type come from the shortcut data the
                    // task carries.
                    EWSSharedFolderInfo ewsFolderInfo = new EWSSharedFolderInfo(EWSClassType.ofOrNull(folder.getFolderClass()),
                            folder.getDisplayName(),
                            folder.getParentFolderId().getUniqueId(),
                            folder.getId().getUniqueId(),
                            task.getEmailAddress(),
                            task.getDisplayName(),
                            task.getShortcutName(),
                            task.getMailboxType(),
                            EWSConverterKt.toPermissionRights(task.getEffectiveRights()),
                            associateType,
                            false);
                    folderInfos.add(ewsFolderInfo);
                } else {
                    String mailboxEmailAddress = task.getEmailAddress();
                    String displayName = task.getDisplayName();
                    String shortcutName = task.getShortcutName();

                    // Example: a failed bind for a shortcut with type 65 and an address yields a
                    // FreeBusy entry whose parent id, folder id and email are all that address;
                    // the same failure with type 70 or an empty address adds nothing.
                    if (!TextUtils.isEmpty(mailboxEmailAddress)) {
                        if (65 == task.getMailboxType()) {
                            folderInfos.add(new EWSSharedFolderInfo(EWSClassType.IPFAppointment,
                                    displayName,
                                    mailboxEmailAddress,
                                    mailboxEmailAddress,
                                    mailboxEmailAddress,
                                    displayName,
                                    shortcutName,
                                    task.getMailboxType(),
                                    EWSConverterKt.toPermissionRights(EnumSet.of(EffectiveRights.ViewTimeOnly)),
                                    EWSSharedFolderInfo.FolderId.AssociateType.FreeBusy, false));
                        }
                    }
                }
            }
        }

        // Entries follow task order, with dropped shortcuts simply absent.
        return folderInfos;
    }
}
