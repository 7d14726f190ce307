/*
 * Finds the initiator's calendar when it is shared with the delegate. execute binds the
 * initiator's Calendar folder and judges access first by its permission list, then by whether its
 * effective rights differ from the default set. If the folder is missing or not accessible, the
 * work passes to GetSharedFreeBusyFolder and its result is returned as is. Otherwise a one-element
 * list is returned, describing the calendar with type 65.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.api.ews.extension.FolderBindExtensionKt;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.FolderPermission;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

import org.jetbrains.annotations.NotNull;

public class GetSharedFoldersFromInitiator extends AbstractGetSharedMailbox<SharedFolderParam.StringParam> {
    private static final String TAG = "GetSharedFoldersFromInitiator";

    public GetSharedFoldersFromInitiator(Context context,
                                         ExchangeService service,
                                         Set<EWSClassType> allowClassTypes,
                                         DomainFactory domainFactory) {
        super(context, service, allowClassTypes, domainFactory);
    }

    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam.StringParam params) throws ServiceLocalException {
        final String initiatorSmtpAddress = params.getValue();
        ArrayList<EWSSharedFolderInfo> folderInfos = new ArrayList<>();

        LogTimber.tag(TAG).i("getSharedCalendarFoldersFromInitiator(%s)", initiatorSmtpAddress);

        Folder folder = null;
        // 65 is the same code GetSharedFolderHierarchy pairs with the Calendar folder.
        int mailboxType = 65;

        FolderId sharedFolderId;
        sharedFolderId = new FolderId(WellKnownFolderName.Calendar,
            new Mailbox(initiatorSmtpAddress));

        // A bind failure is logged and leaves folder null, which leads to the free/busy path
        // below.
        try {
            folder = FolderBindExtensionKt.safeBind(service, sharedFolderId, true);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).d("folder bind failed [%s]", e.getMessage());
        }

        // 여기서 캘린더 폴더를 접근할 수 있는지를 판단한다.
        // 먼저 폴더의 permission 리스트를 확인하고, 비어 있으면 effective rights 가 기본값과 다른지 확인한다.

        List<FolderPermission> permissionList = FolderBindExtensionKt.getSafePermissionList(folder);

        boolean accessFolder = !permissionList.isEmpty();
        if (!accessFolder) {
            EnumSet<EffectiveRights> effectiveRights = FolderBindExtensionKt.getSafeEffectiveRights(folder);
            if (!FolderBindExtensionKt.getDefaultEffectiveRights().equals(effectiveRights)) {
                accessFolder = true;
            }
        }

        // Both missing folders and folders without access fall through to free/busy lookup with
        // the same params.
        if (folder == null || !accessFolder) {
            GetSharedFreeBusyFolder freeBusyFolder = new GetSharedFreeBusyFolder(context, service, allowClassTypes, domainFactory);
            return freeBusyFolder.execute(params);
        }

        // The initiator's address is passed as both arguments to resolveUsername.
        final String initiatorName = resolveUsername(service, initiatorSmtpAddress, initiatorSmtpAddress);
        EWSSharedFolderInfo ewsFolderInfo = createEWSSharedFolderInfo(initiatorSmtpAddress, folder, sharedFolderId, mailboxType, initiatorName);

        folderInfos.add(ewsFolderInfo);

        return folderInfos;
    }

    @NotNull
    private EWSSharedFolderInfo createEWSSharedFolderInfo(String initiatorSmtpAddress, Folder folder, FolderId sharedFolderId, int mailboxType, String initiatorName) throws ServiceLocalException {
        String folderType = folder.getFolderClass();
        EWSClassType ewsClassType = EWSClassType.ofOrNull(folderType);
        String parentFolderId = folder.getParentFolderId().getUniqueId();
        String displayName = folder.getDisplayName();

        if (ewsClassType == null && sharedFolderId.getFolderName() == WellKnownFolderName.MsgFolderRoot) {
            displayName = initiatorName;
            ewsClassType = EWSClassType.IPFRoot;
            parentFolderId = null;
        }

        EWSDebugUtils.printFolder(folder);

        return new EWSSharedFolderInfo(ewsClassType,
            displayName,
            parentFolderId,
            folder.getId().getUniqueId(),
            initiatorSmtpAddress,
            initiatorName,  // Email account name
            null,
            mailboxType,
            EWSConverterKt.toPermissionRights(folder.getEffectiveRights()),
            EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, false);
    }
}
