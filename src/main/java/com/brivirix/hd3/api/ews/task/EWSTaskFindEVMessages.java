/*
 * Looks up a message by its Internet message id in the mailbox's Exchange folders and, for the
 * first item found that carries both Saveset ID and Archive ID extended string properties, stores
 * an EnterpriseVaultMessageItem in the result. run tries up to three searches in order and stops
 * at the first that returns items. The first search covers the well-known folder matching the
 * mailbox type, the second covers the folders under the message root (the folder named after the
 * mailbox first), and the third uses a server search folder named "EV-Search" that is created or
 * updated to search the whole mailbox. All three searches share one equality filter on
 * InternetMessageId and a view of 15 items. Properties for the hits are then loaded in one call,
 * and failures are stored as a code and an exception rather than thrown.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.model.EnterpriseVaultMessageItem;

import java.util.ArrayList;
import java.util.UUID;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.SearchFolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.folder.SearchFolder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.ExtendedProperty;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.SearchFolderParameters;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

public class EWSTaskFindEVMessages extends EWSTask {
    private static final String TAG = "EWSTaskFindMessageItems";

    /**
     * These names, defined under VAULT_UUID, request the extended properties in run and are
     * matched case-insensitively against the names read back.
     */
    private static final String SAVESET_ID = "Saveset ID";
    private static final String ARCHIVE_ID = "Archive ID";
    /**
     * The property-set GUID that both extended properties are defined under.
     */
    private static final UUID VAULT_UUID = UUID.fromString("D0F41A15-9E91-D111-84E6-0000F877D428");

    public static class FindEVMessageResult implements EWSTaskResult {
        private int errorCode = 65632;
        private Exception exception = null;
        /**
         * Stays null when the search succeeds but no found item has both ids; the code is still 0
         * in that case.
         */
        EnterpriseVaultMessageItem enterpriseVaultMessage = null;

        /**
         * The constructor is private, so only this task creates results of this type.
         */
        private FindEVMessageResult() {
        }

        public void setEVMessage(EnterpriseVaultMessageItem enterpriseVaultMessage) {
            this.enterpriseVaultMessage = enterpriseVaultMessage;
        }

        public EnterpriseVaultMessageItem getEVMessage() {
            return this.enterpriseVaultMessage;
        }

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public void setErrorCode(int error) {
            errorCode = error;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public void setException(Exception exception) {
            this.exception = exception;
        }
    }

    private final MailboxEntity mailbox;
    private final String messageId;
    private FindEVMessageResult taskResult = new FindEVMessageResult();

    public EWSTaskFindEVMessages(final Context context, final String messageId,
                                 DomainFactory factory, final MailboxEntity mailbox) {
        super(context, factory);
        this.messageId = messageId;
        this.mailbox = mailbox;
    }

    /**
     * Returns null both for no hits and for any exception, which lets run fall through to the next
     * search.
     */
    private FindItemsResults<Item> findEWSItemsByType(WellKnownFolderName wkFolderName) {
        try {
            // The view caps this search at 15 returned items.
            ItemView view = new ItemView(15);
            FindItemsResults<Item> findItems = service.findItems(wkFolderName, createMessageIdSearchFilter(), view);
            if (findItems == null || findItems.getTotalCount() <= 0) {
                return null;
            }
            return findItems;

        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag("EV").debugLog("EWSTaskFindEVMessages : %s", e.getMessage());
            return null;
        }
    }

    private SearchFilter createMessageIdSearchFilter() {
        return new SearchFilter.IsEqualTo(EmailMessageSchema.InternetMessageId, messageId);
    }

    /**
     * Only folders whose display name equals folderName are searched; TextUtils.equals treats two
     * nulls as equal. An exception in one folder is skipped, so the scan goes on to the next one.
     */
    private FindItemsResults<Item> findEWSItemsByName(FindFoldersResults findFolderResults, String folderName) {

        for (Folder folder : findFolderResults.getFolders()) {
            try {
                if (!TextUtils.equals(folderName, folder.getDisplayName())) {
                    continue;
                }
                ItemView view = new ItemView(15);
                SearchFilter searchFilter = createMessageIdSearchFilter();
                FindItemsResults<Item> findItems = folder.findItems(searchFilter, view);
                if (findItems == null || findItems.getTotalCount() <= 0) {
                    continue;
                }
                return findItems;
            } catch (Exception e) {
                // Don't care.
            }
        }
        return null;
    }

    private FindItemsResults<Item> findEWSItemsByAll() {
        try {
            // A deep traversal from the message root returns at most 1000 folders, so any folders
            // past that are not visited.
            FolderView folderView = new FolderView(1000);
            folderView.setTraversal(FolderTraversal.Deep);

            FindFoldersResults findFolderResults = service.findFolders(WellKnownFolderName.MsgFolderRoot, folderView);

            // The folder named after the mailbox is tried first, before every folder is scanned in
            // list order.
            FindItemsResults<Item> items = findEWSItemsByName(findFolderResults, mailbox.getDisplayName());

            if (items != null && items.getTotalCount() > 0) {
                return items;
            }

            // Unlike findEWSItemsByName, an exception in any folder here ends the whole scan
            // through the outer catch, which returns null.
            for (Folder folder : findFolderResults.getFolders()) {
                ItemView view = new ItemView(15);
                SearchFilter searchFilter = createMessageIdSearchFilter();
                FindItemsResults<Item> findItems = folder.findItems(searchFilter, view);
                if (findItems == null || findItems.getTotalCount() <= 0) {
                    continue;
                }
                return findItems;
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag("EV").debugLog("EWSTaskFindEVMessages : %s", e.getMessage());
            return null;
        }
    }

    /**
     * Reuses a folder named "EV-Search" from the first 1000 under SearchFolders or creates one,
     * and in both cases sets its filter to the current messageId. The saved folder therefore keeps
     * the last id searched.
     */
    private FindItemsResults<Item> findEWSItemsBySearchFolder() {
        try {
            FindFoldersResults findFoldersResults = service.findFolders(WellKnownFolderName.SearchFolders, new FolderView(1000));
            SearchFolder searchFolder = null;
            for (Folder folder : findFoldersResults.getFolders()) {
                if (TextUtils.equals(folder.getDisplayName(), "EV-Search")) {
                    // A folder with this name that is not a SearchFolder throws
                    // ClassCastException, which the catch below turns into null.
                    searchFolder = (SearchFolder) folder;
                    break;
                }
            }

            SearchFilter searchFilter = createMessageIdSearchFilter();

            if (searchFolder == null) {
                searchFolder = new SearchFolder(service);

                SearchFolderParameters searchParameters = searchFolder.getSearchParameters();
                searchParameters.getRootFolderIds().add(WellKnownFolderName.Root);
                searchParameters.setTraversal(SearchFolderTraversal.Deep);
                searchParameters.setSearchFilter(searchFilter);
                searchFolder.setDisplayName("EV-Search");
                // save creates the folder on the server, so later runs find it by name and take
                // the update path.
                searchFolder.save(WellKnownFolderName.SearchFolders);

            } else {
                SearchFolderParameters searchParameters = searchFolder.getSearchParameters();
                // The stored parameters already name the root; it is set anew, not added twice.
                searchParameters.getRootFolderIds().clear();
                searchParameters.getRootFolderIds().add(WellKnownFolderName.Root);
                searchParameters.setTraversal(SearchFolderTraversal.Deep);
                searchParameters.setSearchFilter(searchFilter);
                // update writes the new filter to the server before findItems runs against it.
                searchFolder.update();
            }

            ItemView view = new ItemView(15);
            // No filter is passed here, because the folder's stored filter selects the items.
            FindItemsResults<Item> findItems = searchFolder.findItems(view);

            if (findItems == null || findItems.getTotalCount() <= 0) {
                return null;
            }

            return findItems;

        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag("EV").debugLog("EWSTaskFindEVMessages : %s", e.getMessage());
            return null;
        }
    }

    @Override
    public void run() {
        LogTimber.tag("EV").debugLog("EWSTaskFindEVMessages run %s, %s [type:%d]",
                messageId, mailbox.getDisplayName(), mailbox.getType());

        int result = 65632;
        Exception exception = null;

        try {
            // This set is loaded onto the hits after the search, and the loop below reads the
            // extended properties and the parent folder id from it.
            PropertySet set = new PropertySet();
            set.add(new ExtendedPropertyDefinition(VAULT_UUID, SAVESET_ID, MapiPropertyType.String));
            set.add(new ExtendedPropertyDefinition(VAULT_UUID, ARCHIVE_ID, MapiPropertyType.String));
            set.add(ItemSchema.ParentFolderId);
            set.add(ItemSchema.Subject);

            // Map the local mailbox type to the matching well-known EWS folder
            WellKnownFolderName wellKnownFolderName = null;
            // For example, type 3 searches Drafts first; any type not listed skips the typed
            // search and starts with findEWSItemsByAll.
            switch (mailbox.getType()) {
                case 5:
                    wellKnownFolderName = WellKnownFolderName.SentItems;
                    break;
                case 3:
                    wellKnownFolderName = WellKnownFolderName.Drafts;
                    break;
                case 0:
                    wellKnownFolderName = WellKnownFolderName.Inbox;
                    break;
                case 6:
                    wellKnownFolderName = WellKnownFolderName.DeletedItems;
                    break;
                default:
                    wellKnownFolderName = null;
                    break;
            }

            FindItemsResults<Item> findItemsResults = null;

            if (wellKnownFolderName != null) {
                findItemsResults = findEWSItemsByType(wellKnownFolderName);
            }

            // Each fallback runs only when every earlier search returned null.
            if (findItemsResults == null) {
                findItemsResults = findEWSItemsByAll();
            }

            if (findItemsResults == null) {
                findItemsResults = findEWSItemsBySearchFolder();
            }

            if (findItemsResults == null) {
                // This is caught below, so an id found nowhere yields the failure code with this
                // exception stored.
                throw new MessagingException("EWS not found !!");
            }

            // A single call loads the property set for every found item; the extended properties
            // read below come from this load.
            service.loadPropertiesForItems(findItemsResults, set);

            ArrayList<Item> items = findItemsResults.getItems();

            LogTimber.tag("EV").debugLog("EWSTaskFindEVMessages items size %d", items.size());

            // i counts the items visited, including the match, and is used only for the log line.
            int i = 0;

            for (Item item : items) {
                i++;

                FolderId folderId = item.getParentFolderId();
                ItemId itemId = item.getId();

                // Items missing either id cannot be addressed later and are skipped.
                if (folderId == null || itemId == null) {
                    LogTimber.tag("EV").debugLog("folderId == null || id == null");
                    continue;
                }

                ExtendedPropertyCollection properties = item.getExtendedProperties();
                String savesetId = null;
                String archiveId = null;

                for (ExtendedProperty p : properties) {
                    ExtendedPropertyDefinition pd = p.getPropertyDefinition();
                    MapiPropertyType type = pd.getMapiType();
                    String name = pd.getName();

                    String value = null;

                    // Values that are not strings stay null and are skipped below, just like empty
                    // strings.
                    if (type == MapiPropertyType.String) {
                        value = (String) p.getValue();
                    }

                    if (TextUtils.isEmpty(value)) {
                        LogTimber.tag("EV").debugLog("%s = null", name);
                        continue;
                    }

                    // Properties with any other name are ignored.
                    if (SAVESET_ID.equalsIgnoreCase(name)) {
                        savesetId = value;
                    } else if (ARCHIVE_ID.equalsIgnoreCase(name)) {
                        archiveId = value;
                    }
                }

                // The first item with both ids wins and later items are not examined. For example,
                // with item A holding only a saveset id and item B holding both, the result comes
                // from B and i ends at 2.
                if (!TextUtils.isEmpty(savesetId) && !TextUtils.isEmpty((archiveId)))  {
                    EnterpriseVaultMessageItem evMsg = new EnterpriseVaultMessageItem(itemId.getUniqueId(), folderId.getUniqueId(),
                            savesetId, archiveId, messageId);

                    taskResult.setEVMessage(evMsg);

                    break;
                }
            }

            LogTimber.tag("EV").debugLog("Find Items = %d, index = %d", items.size(), i);

            // The code is 0 even when no item qualified, so callers must check getEVMessage for
            // null.
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag("EV").debugLog("EWSTaskFindEVMessages : %s", e.getMessage());

            result = 65632;
            exception = e;

            LogTimber.tag(TAG).v("run() failed.");
        }

        taskResult.setErrorCode(result);
        taskResult.setException(exception);
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }
}
