/*
 * Lists the allowed-class folders below one shared folder in another user's mailbox. It makes one
 * deep FindFolders call instead of walking the tree level by level. Each match becomes an info
 * record labelled with the request's address and name. The result is empty when the folder is
 * free/busy-only or read-only, and partial or empty when a call fails.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

public class GetSharedChildFolders extends AbstractGetSharedMailbox<SharedFolderParam.ChildParam> {

    public GetSharedChildFolders(Context context, ExchangeService service, Set<EWSClassType> allowClassTypes, DomainFactory domainFactory) {
        super(context, service, allowClassTypes, domainFactory);
    }

    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam.ChildParam request) throws Exception {
        EWSSharedFolderInfo.FolderId rowId = request.folderId;
        String sharedAlias = request.address;
        String sharedName = request.name;

        final List<EWSSharedFolderInfo> sharedFolders = new ArrayList<>();
        // A free/busy-only or read-only folder is not searched at all, and a new empty list comes
        // back.
        if (rowId.isFreeBusyOnly() || rowId.isReadOnly()) {
            return Lists.newArrayList();
        }

        FolderView folderView = new FolderView(1000);
        // Deep traversal returns all descendants in one request, capped at 1000, and does not
        // include the starting folder itself.
        folderView.setTraversal(FolderTraversal.Deep);

        try {
            // The folder is bound by its stored unique id with first-class properties, so no
            // well-known folder name or mailbox is needed.
            Folder folder = Folder.bind(service, new FolderId(rowId.getFolderId()), PropertySet.FirstClassProperties);
            folder.load();

            FindFoldersResults foldersResults = folder.findFolders(folderView);
            ArrayList<Folder> folders = foldersResults.getFolders();

            for (Folder f : folders) {
                if (containAllowFolderType(f)) {
                    // mailbox type code: 70 calendar, 0 inbox, 1 other
                    int type = 1;
                    EWSClassType classType = EWSClassType.ofOrNull(f.getFolderClass());
                    if (classType == EWSClassType.IPFAppointment) {
                        type = 70;
                    } else {
                        // Inbox is recognised by display name alone, case-insensitively. A
                        // non-calendar folder named "INBOX" gets 0, while a calendar folder keeps
                        // 70 because the class check comes first.
                        if (f.getDisplayName().equalsIgnoreCase("Inbox")) {
                            type = 0;
                        }
                    }
                    EWSSharedFolderInfo ewsFolderInfo = new EWSSharedFolderInfo(
                            EWSClassType.ofOrNull(f.getFolderClass()),
                            f.getDisplayName(),
                            f.getParentFolderId().getUniqueId(),
                            f.getId().getUniqueId(),
                            sharedAlias,
                            sharedName,
                            null,
                            type,
                            EWSConverterKt.toPermissionRights(f.getEffectiveRights()),
                            EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, false);
                    sharedFolders.add(ewsFolderInfo);

                    EWSDebugUtils.printFolder(f);
                }
            }
        } catch (Exception err) {
            // Any failure returns the folders added before it, so callers cannot tell an empty
            // folder from a failed search.
            err.printStackTrace();
        }

        return sharedFolders;
    }
}
