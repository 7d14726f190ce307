/*
 * Finds on the Exchange server the item whose Internet message ID equals the local message's ID,
 * and rebuilds the message's local attachment records from that item's attachments. run first
 * tries the server item id already linked to the message. If there is none, or that attempt
 * throws, it searches a named search folder, then the well-known folder matching the mailbox type,
 * then every folder under the message-folder root. For each found item, replaceAttachmentFetch
 * binds the item, relinks the message, deletes its stored attachment files and saves one record
 * per server attachment, stopping at the first item that yields any. The outcome goes into the
 * Result object read through getResult.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.MimeTable;

import java.util.List;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.SearchFolderTraversal;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.folder.SearchFolder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.SearchFolderParameters;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

public class EWSTaskReplaceAttachments extends EWSTask {

    /**
     * Every log call in this class uses this tag, and the same text also begins each debug
     * message.
     */
    private static final String TAG = "EWSTaskFindInlineAttachment";

    private final MessageEntity message;

    private final MailboxEntity mailbox;

    private final FileManager fileManager;
    private final AttachmentRepository attachmentRepo;
    private final MessageRepository messageRepo;
    private final EnvironmentManager envManager;

    /**
     * Holds the outcome read by getResult. Until run sets it, the error code is Result's non-zero
     * default and the exception is null.
     */
    private Result taskResult = new Result();

    public EWSTaskReplaceAttachments(final Context context, final MessageEntity message,
        final MailboxEntity mailbox, DomainFactory factory) {
        super(context, factory);
        this.message = message;
        this.mailbox = mailbox;
        this.fileManager = factory.getFileManager();
        this.attachmentRepo = factory.getAttachmentRepository();
        this.messageRepo = factory.getMessageRepository();
        this.envManager = factory.getEnvManager();
    }

    /**
     * Searches one well-known folder for items matching the message ID, asking only for ids and
     * for at most 15 items. It returns null rather than an empty result when nothing matches or
     * the request throws, so run can chain fallbacks on a null check.
     */
    private FindItemsResults<Item> findEWSItemsByType(WellKnownFolderName type) {
        try {
            ItemView view = new ItemView(15);
            view.setPropertySet(PropertySet.IdOnly);

            FindItemsResults<Item> findItemResults = service.findItems(
                type,
                createMessageIdSearchFilter(),
                view);

            if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                return findItemResults;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", e.getMessage());
        }
        return null;
    }

    /**
     * Every lookup in this class uses this filter: equality on the InternetMessageId property with
     * the local message's ID. A search that spans several folders can therefore return several
     * copies of the same message.
     */
    private SearchFilter createMessageIdSearchFilter() {
        return new SearchFilter.IsEqualTo(EmailMessageSchema.InternetMessageId, message.getMessageId());
    }

    /**
     * Scans the given folders but searches only those whose display name equals mailboxName, and
     * returns the first non-empty result. TextUtils.equals treats two nulls as equal, so a null
     * mailbox name matches folders that have no display name. An exception in one folder is
     * swallowed so the remaining folders are still tried; null means no folder matched.
     */
    private FindItemsResults<Item> findEWSItemsByName(FindFoldersResults findResults, String mailboxName) {
        for (Folder folder : findResults.getFolders()) {
            try {
                if (TextUtils.equals(mailboxName, folder.getDisplayName())) {
                    ItemView view = new ItemView(15);
                    SearchFilter searchFilter = createMessageIdSearchFilter();
                    FindItemsResults<Item> findItemResults = folder.findItems(searchFilter, view);

                    if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                        return findItemResults;
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Last-resort search over up to 1000 folders, found by deep traversal from the message-folder
     * root. Folders named like the mailbox are tried first. If none of them holds the message,
     * every listed folder is searched in listing order, so the name-matched folders are searched a
     * second time.
     */
    private FindItemsResults<Item> findEWSItemsByAll() {
        try {
            FolderView folderView = new FolderView(1000);
            folderView.setTraversal(FolderTraversal.Deep);
            FindFoldersResults findResults = service.findFolders(WellKnownFolderName.MsgFolderRoot, folderView);

            FindItemsResults<Item> findItemResults = findEWSItemsByName(findResults, mailbox.getDisplayName());
            if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                return findItemResults;
            }

            // Unlike in findEWSItemsByName, a failure in any one folder here leaves the loop
            // through the outer catch, so the whole method returns null.
            for (Folder folder : findResults.getFolders()) {
                ItemView view = new ItemView(15);
                SearchFilter searchFilter = createMessageIdSearchFilter();
                findItemResults = folder.findItems(searchFilter, view);

                if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                    return findItemResults;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", e.getMessage());
        }
        return null;
    }

    /**
     * Uses a server search folder named "Rework-Search", created on first use, whose criteria are
     * rewritten to this message's ID on each call, and then reads its items. It returns null when
     * the folder holds nothing or when any step throws, including a failed cast when a folder with
     * that name is not a SearchFolder.
     */
    private FindItemsResults<Item> findEWSItemsBySearchFolder() {
        try {
            FindFoldersResults findResults = service.findFolders(WellKnownFolderName.SearchFolders, new FolderView(1000));

            SearchFolder searchFolder = null;
            for (Folder item : findResults.getFolders()) {
                if (TextUtils.equals(item.getDisplayName(), "Rework-Search")) {
                    searchFolder = (SearchFolder) item;
                    break;
                }
            }

            SearchFilter searchFilter = createMessageIdSearchFilter();
            // A new folder is rooted at the mailbox Root with deep traversal and saved under
            // SearchFolders. Later runs then find it by name and take the update branch.
            if (searchFolder == null) {
                searchFolder = new SearchFolder(service);
                SearchFolderParameters searchParams = searchFolder.getSearchParameters();
                searchParams.getRootFolderIds().add(WellKnownFolderName.Root);
                searchParams.setTraversal(SearchFolderTraversal.Deep);
                searchParams.setSearchFilter(searchFilter);

                searchFolder.setDisplayName("Rework-Search");
                searchFolder.save(WellKnownFolderName.SearchFolders);

            } else {
                // The existing folder gets the same root, traversal and this message's filter.
                // update then sends the new criteria to the server, replacing the filter of
                // whichever message used the folder before.
                SearchFolderParameters searchParams = searchFolder.getSearchParameters();
                searchParams.getRootFolderIds().add(WellKnownFolderName.Root);
                searchParams.setTraversal(SearchFolderTraversal.Deep);
                searchParams.setSearchFilter(searchFilter);

                searchFolder.update();
            }

            // Pauses one second between changing the folder's criteria and reading its contents;
            // the calling thread blocks for that time on every call.
            Thread.sleep(1000);

            ItemView view = new ItemView(15);

            // Reads at most 15 items. No filter is passed here because the folder's own criteria
            // select the message.
            FindItemsResults<Item> findItems = searchFolder.findItems(view);

            if (findItems != null && findItems.getTotalCount() > 0) {
                return findItems;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", e.getMessage());
        }

        return null;
    }

    /**
     * Resolves the server item and replaces the attachments, recording 0, or the failure code plus
     * the exception, in taskResult. Only a thrown exception produces the failure code: if items
     * are found but none of them yields an attachment, the result is still 0.
     */
    @Override
    public void run() {
        LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment run %s, %s [type:%d]", message.getMessageId(), mailbox.getDisplayName(), mailbox.getType());

        Exception exception = null;
        int resultCode = 0;

        try {
            // Fast path that uses a server id stored by an earlier replaceAttachmentFetch. Its
            // boolean result is ignored, so a linked item with no attachments still counts as
            // success and returns at once. If parsing or binding throws, the error is only printed
            // and the searches below run instead.
            if (!TextUtils.isEmpty(message.getLinkEwsId())) {
                try {
                    ItemId id = ItemId.getItemIdFromString(message.getLinkEwsId());
                    replaceAttachmentFetch(id);
                    taskResult.setErrorCode(0);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            PropertySet propertySet = new PropertySet();
            propertySet.add(ItemSchema.ParentFolderId);
            propertySet.add(ItemSchema.Subject);

            WellKnownFolderName folderType = null;
            // Maps mailbox types 0, 3, 5 and 6 to Inbox, Drafts, Sent Items and Deleted Items. Any
            // other type leaves folderType null, and the by-type search is skipped.
            switch (mailbox.getType()) {
                case 0:
                    folderType = WellKnownFolderName.Inbox;
                    break;
                case 3:
                    folderType = WellKnownFolderName.Drafts;
                    break;
                case 5:
                    folderType = WellKnownFolderName.SentItems;
                    break;
                case 6:
                    folderType = WellKnownFolderName.DeletedItems;
                    break;
                default:
                    break;
            }

            // Try the search folder first, then the mailbox's well-known folder, and finally every folder.
            FindItemsResults<Item> findItemResults = findEWSItemsBySearchFolder();

            if (findItemResults == null && folderType != null) {
                findItemResults = findEWSItemsByType(folderType);
            }

            if (findItemResults == null) {
                findItemResults = findEWSItemsByAll();
            }

            if (findItemResults != null) {
                final List<Item> items = findItemResults.getItems();
                LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment items size %d", items.size());
                // Counts the items visited, skipped ones included, for the log below. For example,
                // with three items where the first has no id, the second has no attachments and
                // the third has two, the loop stops after the third and logs index = 3.
                int index = 0;
                for (Item item : items) {
                    index++;

                    ItemId id = item.getId();
                    if (id == null) {
                        LogTimber.tag(TAG).debugLog("folderId == null || id == null");
                        continue;
                    }

                    // An item with no attachments is skipped, but replaceAttachmentFetch has
                    // already relinked the message to it and deleted the stored files, so the next
                    // item overwrites that link. An exception here ends the loop and reaches the
                    // outer catch.
                    if (!replaceAttachmentFetch(id)) {
                        continue;
                    }

                    break;
                }
                LogTimber.tag(TAG).debugLog("Find Items = %d, index = %d", items.size(), index);
            } else {
                // Thrown so that the not-found case takes the same failure path as any other
                // error.
                throw new MessagingException("EWS not found !!");
            }

        } catch (Exception e) {
            e.printStackTrace();
            exception = e;
            // This is the same code that Result starts with; the exception is kept for the caller.
            resultCode = 65632;
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", e.getMessage());
            LogTimber.tag(TAG).v("run() failed.");
        }

        taskResult.setErrorCode(resultCode);
        taskResult.setException(exception);
    }

    /**
     * Binds the item with only its attachments loaded, rebuilds the local attachment records from
     * them, and returns true when at least one record was saved. The link update and the file
     * deletion happen before the loop and whatever the attachment count. A false return therefore
     * still leaves the message linked to this item with no stored attachment files. Exceptions
     * propagate to run.
     */
    private boolean replaceAttachmentFetch(ItemId id) throws Exception {
        PropertySet propertySet = new PropertySet();
        propertySet.add(EmailMessageSchema.Attachments);
        EmailMessage ewsMessage = EmailMessage.bind(service,id, propertySet);

        AttachmentCollection attachments = ewsMessage.getAttachments();

        messageRepo.updateLinkEwsId(message.getId(), id.getUniqueId());
        fileManager.deleteAttachments(mailbox.getAccountKey(), message.getId());

        long accountId = mailbox.getAccountKey();
        int savedCount = 0;

        // Each record is built from server metadata only: no content is downloaded here, and the
        // location stays empty.
        for (Attachment attachment : attachments) {
            AttachmentEntity att = attachmentRepo.createEmptyAttachment();

            att.setEncoding("base64");
            att.setSize(attachment.getSize());
            att.setFileName(attachment.getName());
            att.setLocation("");
            att.setMessageKey(message.getId());
            att.setAccountKey(accountId);
            // The MIME type comes from the file name's extension when it has one, and otherwise
            // from the server's content type.
            att.setMimeType(getMimeTypeFromFileName(attachment.getName(), attachment.getContentType()));
            att.setFlags(139264);

            // Only inline attachments get a content id; other records keep whatever
            // createEmptyAttachment set.
            if (attachment.getIsInline()) {
                att.setContentId(attachment.getContentId());
            }

            att.setEwsAttachmentId(attachment.getId());

            attachmentRepo.save(att);
            savedCount++;
        }

        return savedCount > 0;
    }

    /**
     * Picks a MIME type, preferring the file extension over the given type. Without a usable
     * extension it returns mimeType, or application/octet-stream when mimeType is empty. With an
     * extension it tries Android's MimeTypeMap, then MimeTable, then builds application/<ext>, and
     * mimeType is ignored.
     */
    public String getMimeTypeFromFileName(final String fileName, final String mimeType) {
        String value = TextUtils.isEmpty(mimeType) ? "application/octet-stream" : mimeType;
        if (TextUtils.isEmpty(fileName)) {
            return value;
        }

        int pos = fileName.lastIndexOf('.');
        String ext = null;
        // pos > 0 rejects names like ".profile" whose only dot comes first, and pos < length - 1
        // rejects a trailing dot as in "draft."; both fall back to mimeType. For "Report.PDF", pos
        // is 6 and ext becomes "pdf".
        if (pos > 0 && pos < fileName.length() - 1) {
            ext = fileName.substring(pos + 1).toLowerCase();
        }

        if (ext == null) {
            return value;
        } else {
            value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (value == null) {
                value = MimeTable.getMimeTypeByExt(ext);
            }
            if (TextUtils.isEmpty(value)) {
                // Fallback when neither table knows the extension: for example, if neither knows
                // "xyz", then "scan.xyz" gives application/xyz.
                value = "application/" + ext;
            }
            return value;
        }
    }


    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    /**
     * Mutable outcome holder. The private constructor means only this class creates it, and
     * errorCode starts at the same 65632 that run uses on failure.
     */
    public static class Result implements EWSTaskResult {

        private int errorCode = 65632;

        private Exception exception = null;

        private Result() {
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public void setErrorCode(final int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public Exception getException() {
            return this.exception;
        }

        @Override
        public void setException(final Exception exception) {
            this.exception = exception;
        }
    }
}
