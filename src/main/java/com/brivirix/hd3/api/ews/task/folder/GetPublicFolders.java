/*
 * Gathers every folder of an allowed class under the Exchange public folders root. execute binds
 * the root and passes it to an iterative tree walk, which keeps a stack of sibling lists instead
 * of recursing. searchFolder lists one level of children per folder. It builds an info record for
 * each allowed child and keeps any child that has subfolders, so the walk can go further down. A
 * failure at any level is printed and leaves a partial or empty result.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

public class GetPublicFolders extends AbstractGetSharedMailbox<SharedFolderParam.StringParam> {

    private static final String TAG = "GetPublicCalendarFolders";

    public GetPublicFolders(Context context, ExchangeService service, Set<EWSClassType> allowClassTypes, DomainFactory domainFactory) {
        super(context, service, allowClassTypes, domainFactory);
    }


    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam.StringParam request) throws Exception {
        // The value only appears in the log line, so the search below does not depend on the
        // requested address.
        final String openedSmtp = request.getValue();
        final List<EWSSharedFolderInfo> allFolderList = new ArrayList<>();

        LogTimber.tag(TAG).v("getPublicCalendarFolders(%s)", openedSmtp);

        try {
            Folder publicFolders = Folder.bind(service, WellKnownFolderName.PublicFoldersRoot);
            publicFolders.load();

            // If binding or loading the root throws, the empty allFolderList below is returned
            // instead.
            return searchFolderRecursively(publicFolders);

        } catch (Exception ignorable) {
            ignorable.printStackTrace();
        }

        return allFolderList;
    }

    /**
     * Starts from the root wrapped with null info and a child count of -1. That -1 is never
     * checked, because searchFolder reads the folder's own child count. Each popped list holds
     * folders at one level. The children of each folder are listed, its allowed children are added
     * to the result, and children with subfolders are pushed as a new list. The stack makes the
     * result order follow discovery rather than tree order.
     */
    private List<EWSSharedFolderInfo> searchFolderRecursively(Folder folder) {
        List<EWSSharedFolderInfo> allFolderList = new ArrayList<>();

        List<SearchFolderItem> searchFolderItems = Lists.newArrayList();
        searchFolderItems.add(new SearchFolderItem(folder, null, -1));

        Stack<List<SearchFolderItem>> stack = new Stack<>();
        stack.push(searchFolderItems);

        while (!stack.isEmpty()) {
            List<SearchFolderItem> parentSearchFolders = stack.pop();
            ArrayList<SearchFolderItem> subParentFolders = Lists.newArrayList();
            for (SearchFolderItem parentItem : parentSearchFolders) {
                // One list is reused and cleared for each parent. The push below copies it, so
                // clearing it for the next parent does not empty the list already on the stack.
                subParentFolders.clear();
                List<SearchFolderItem> childItems = searchFolder(parentItem);
                for (SearchFolderItem searchFolderItem : childItems) {
                    if (searchFolderItem.childCount > 0) {
                        subParentFolders.add(searchFolderItem);
                    }
                }
                for (SearchFolderItem filteredSearchFolderItem : childItems) {
                    // Children kept only so their subfolders get searched carry null info and add
                    // nothing to the result.
                    if (filteredSearchFolderItem.info == null) {
                        continue;
                    }
                    allFolderList.add(filteredSearchFolderItem.info);
                }

                if (!subParentFolders.isEmpty()) {
                    stack.push(Lists.newArrayList(subParentFolders));
                }
            }
        }

        return allFolderList;
    }

    /**
     * A folder whose child count is zero returns an empty list without a server call. Otherwise
     * only the first 1000 direct children are requested.
     */
    private List<SearchFolderItem> searchFolder(SearchFolderItem parentItem) {
        List<SearchFolderItem> searchFolderItems = Lists.newArrayList();

        try {
            if (parentItem.folder.getChildFolderCount() == 0) {
                return searchFolderItems;
            }

            Folder folder = parentItem.folder;
            FolderView folderView = new FolderView(1000);
            FindFoldersResults foldersResults = folder.findFolders(folderView);

            ArrayList<Folder> folders = foldersResults.getFolders();
            if (folders != null) {
                for (Folder f : folders) {
                    int childCount = f.getChildFolderCount();
                    LogTimber.tag(TAG).v("folder: %s, %s.  child=%d", f.getDisplayName(), f.getFolderClass(), childCount);

                    EWSSharedFolderInfo ewsFolderInfo = null;
                    if (containAllowFolderType(f)) {
                        // mailbox type code for the folder class
                        int type;
                        EWSClassType classType = EWSClassType.ofOrNull(f.getFolderClass());
                        // Contacts, tasks and notes folders get codes 80, 71 and 73. Any other
                        // allowed class falls back to 1.
                        if (classType == EWSClassType.IPFAppointment) {
                            type = 70;
                        } else if (classType == EWSClassType.IPFContacts) {
                            type = 80;
                        } else if (classType == EWSClassType.IPFTasks) {
                            type = 71;
                        } else if (classType == EWSClassType.IPFNotes) {
                            type = 73;
                        } else {
                            type = 1;
                        }

                        // Both owner fields take the public folder user id, because no single
                        // mailbox owns these folders. The last argument is true here, while
                        // GetSharedChildFolders passes false.
                        ewsFolderInfo = new EWSSharedFolderInfo(
                                EWSClassType.ofOrNull(f.getFolderClass()),
                                f.getDisplayName(),
                                f.getParentFolderId().getUniqueId(),
                                f.getId().getUniqueId(),
                                EWSSharedFolderInfo.getPublicFolderUserId(),
                                EWSSharedFolderInfo.getPublicFolderUserId(),
                                null,
                                type,
                                EWSConverterKt.toPermissionRights(f.getEffectiveRights()),
                                EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, true);

                        EWSDebugUtils.printFolder(f);
                    }

                    // A child of a disallowed class that has subfolders is still kept, with null
                    // info, so the walk descends through it. A disallowed child with no subfolders
                    // is dropped.
                    if (ewsFolderInfo != null || childCount > 0) {
                        searchFolderItems.add(new SearchFolderItem(f, ewsFolderInfo, childCount));
                    }
                }
            }
        } catch (Exception err) {
            // An exception partway through the loop still returns the children collected before
            // it.
            err.printStackTrace();
        }

        return searchFolderItems;
    }

    /**
     * Pairs a folder with its info, which is null when its class is not allowed, and its child
     * count. The walk uses the count to decide whether to descend.
     */
    static class SearchFolderItem {
        private final Folder folder;
        private final EWSSharedFolderInfo info;
        private final int childCount;

        public SearchFolderItem(Folder folder, EWSSharedFolderInfo info, int childCount) {
            this.folder = folder;
            this.info = info;
            this.childCount = childCount;
        }
    }
}
