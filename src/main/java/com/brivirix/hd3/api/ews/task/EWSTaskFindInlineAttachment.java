/*
 * Finds the server copy of a locally stored message by its Internet message ID and downloads that
 * item's inline attachments into local storage. run first tries the item ID saved on the message
 * from an earlier success. Otherwise it searches in this order and stops at the first search that
 * yields items: the well-known folder matching the mailbox type, then every folder under the
 * message folder root, then a server search folder. inlineAttachmentFetch binds each found item.
 * When the item has inline attachments, it saves the item ID, creates attachment records, copies
 * each attachment's content through a temporary file into the file manager and broadcasts the
 * stored record. The outcome is written into taskResult, which getResult returns once run has
 * finished.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.model.EWSStreamFile;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.MessagingException;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.utils.MimeTable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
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
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.SearchFolderParameters;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.commons.io.IOUtils;

public class EWSTaskFindInlineAttachment extends EWSTask {
    private static final String TAG = "EWSTaskFindInlineAttachment";
    /**
     * Starts with Result's default failure code and null exception, and keeps them until run sets
     * its own values.
     */
    private Result taskResult = new Result();

    private final MessageEntity message;
    private final MailboxEntity mailbox;
    private final FileManager fileManager;
    private final AttachmentRepository attachmentRepo;
    private final MessageRepository messageRepo;
    private final EnvironmentManager envManager;

    public EWSTaskFindInlineAttachment(
            Context context,
            MessageEntity message,
            MailboxEntity mailbox,
            DomainFactory factory) {
        super(context, factory);

        this.message = message;
        this.mailbox = mailbox;
        this.fileManager = factory.getFileManager();
        this.attachmentRepo = factory.getAttachmentRepository();
        this.messageRepo = factory.getMessageRepository();
        this.envManager = factory.getEnvManager();
    }

    /**
     * Returns the first page of items in one well-known folder whose Internet message ID equals
     * the message's, fetching IDs only. It returns null both when nothing matches and when the
     * call throws, so run can fall through to the next search.
     */
    private FindItemsResults<Item> findEWSItemsByType(WellKnownFolderName folderName) {
        try {
            // The page holds at most 15 items, and later pages are never requested.
            final ItemView itemView = new ItemView(15);
            itemView.setPropertySet(PropertySet.IdOnly);
            FindItemsResults<Item> findItemResults = service.findItems(folderName,
                    createMessageIdSearchFilter(), itemView);
            if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                return findItemResults;
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", err.getMessage());
        }

        return null;
    }

    private SearchFilter createMessageIdSearchFilter() {
        return new SearchFilter.IsEqualTo(EmailMessageSchema.InternetMessageId, message.getMessageId());
    }

    /**
     * Searches only folders whose display name equals mailboxName and returns the first non-empty
     * result. An exception in one folder moves the loop on to the next, and the method returns
     * null if no folder matches.
     */
    private FindItemsResults<Item> findEWSItemsByName(FindFoldersResults folderResults, String mailboxName) {
        for (Folder f : folderResults.getFolders()) {
            try {
                if (TextUtils.equals(mailboxName, f.getDisplayName())) {
                    ItemView itemView = new ItemView(15);
                    SearchFilter searchFilter = createMessageIdSearchFilter();
                    FindItemsResults<Item> findItemResults = f.findItems(searchFilter, itemView);

                    if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                        return findItemResults;
                    }
                }
            } catch (Exception err) {
            }
        }

        return null;
    }

    /**
     * Walks up to 1000 folders found by deep traversal below the message folder root. It first
     * tries folders named like the mailbox, then every folder in listed order. Unlike
     * findEWSItemsByName, an exception in the second loop ends the whole search and returns null.
     */
    private FindItemsResults<Item> findEWSItemsByAll() {
        try {
            FolderView folderView = new FolderView(1000);
            folderView.setTraversal(FolderTraversal.Deep);
            FindFoldersResults findFolderResults = service.findFolders(WellKnownFolderName.MsgFolderRoot, folderView);
            FindItemsResults<Item> findItemResults = findEWSItemsByName(findFolderResults, mailbox.getDisplayName());

            if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                return findItemResults;
            }

            for (Folder f : findFolderResults.getFolders()) {
                ItemView itemView = new ItemView(15);
                SearchFilter searchFilter = createMessageIdSearchFilter();
                findItemResults = f.findItems(searchFilter, itemView);
                if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                    return findItemResults;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", err.getMessage());
        }

        return null;
    }

    /**
     * Reuses the search folder named "Rework-Search" if one is listed among up to 1000 search
     * folders, or creates and saves it. In both cases the folder's filter is set to the current
     * message ID, with a deep traversal from the mailbox root. Its items are queried after a 500
     * ms pause. Any exception, including the cast below, returns null.
     */
    private FindItemsResults<Item> findEWSItemsBySearchFolder() {
        try {
            FolderView folderView = new FolderView(1000);
            FindFoldersResults findFolderResults = service.findFolders(WellKnownFolderName.SearchFolders, folderView);
            SearchFolder searchFolder = null;

            for (Folder f : findFolderResults.getFolders()) {
                if (TextUtils.equals(f.getDisplayName(), "Rework-Search")) {
                    // The cast expects the folder with this name to be a SearchFolder; any other
                    // kind throws and is caught below.
                    searchFolder = (SearchFolder) f;
                    break;
                }
            }

            SearchFilter searchFilter = createMessageIdSearchFilter();

            if (searchFolder == null) {
                searchFolder = new SearchFolder(service);
                SearchFolderParameters searchParam = searchFolder.getSearchParameters();
                searchParam.getRootFolderIds().add(WellKnownFolderName.Root);
                searchParam.setTraversal(SearchFolderTraversal.Deep);
                searchParam.setSearchFilter(searchFilter);

                searchFolder.setDisplayName("Rework-Search");
                searchFolder.save(WellKnownFolderName.SearchFolders);

            } else {
                SearchFolderParameters searchParam = searchFolder.getSearchParameters();
                // Here the root ID is added to the collection already held by the existing folder,
                // not to a fresh one.
                searchParam.getRootFolderIds().add(WellKnownFolderName.Root);
                searchParam.setTraversal(SearchFolderTraversal.Deep);
                searchParam.setSearchFilter(searchFilter);
                searchFolder.update();
            }

            Thread.sleep(500);
            ItemView itemView = new ItemView(15);
            FindItemsResults<Item> findItemResults = searchFolder.findItems(itemView);
            if (findItemResults != null && findItemResults.getTotalCount() > 0) {
                return findItemResults;
            }
        } catch (Exception err) {
            err.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", err.getMessage());
        }

        return null;
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment run %s, %s [type:%d]", message.getMessageId(), mailbox.getDisplayName(), mailbox.getType());

        // Holds the same failure code that Result uses by default, and is reset to 0 only on a
        // success path.
        int errorCode = 65632;
        Exception exception = null;

        try {
            // Fast path using the ID stored by inlineAttachmentFetch on an earlier success. It
            // returns with code 0 even when the item had no inline attachment, and leaves the
            // exception untouched. If parsing or binding the ID throws, run falls through to the
            // searches.
            if (!TextUtils.isEmpty(message.getLinkEwsId())) {
                try {
                    ItemId itemId = ItemId.getItemIdFromString(message.getLinkEwsId());
                    inlineAttachmentFetch(itemId);
                    taskResult.setErrorCode(0);
                    return;
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }

            PropertySet propertySet = new PropertySet();
            propertySet.add(ItemSchema.ParentFolderId);
            propertySet.add(ItemSchema.Subject);

            WellKnownFolderName wkfName = null;

            // mailbox type -> well-known EWS folder
            switch (mailbox.getType()) {
                case 0:
                    wkfName = WellKnownFolderName.Inbox;
                    break;
                case 3:
                    wkfName = WellKnownFolderName.Drafts;
                    break;
                case 5:
                    wkfName = WellKnownFolderName.SentItems;
                    break;
                case 6:
                    wkfName = WellKnownFolderName.DeletedItems;
                    break;
            }

            FindItemsResults<Item> findItemResults = null;

            // Mailbox types outside the four cases leave wkfName null, so the by-type search is
            // skipped.
            if (wkfName != null) {
                findItemResults = findEWSItemsByType(wkfName);
            }

            // Each fallback runs only when the previous search returned null, whether because
            // nothing matched or because an error occurred.
            if (findItemResults == null) {
                findItemResults = findEWSItemsByAll();
            }

            if (findItemResults == null) {
                findItemResults = findEWSItemsBySearchFolder();
            }

            if (findItemResults == null) {
                // Lands in the catch below, which records the failure code and this exception.
                throw new MessagingException("EWS not found !!");
            }


            List<Item> items = findItemResults.getItems();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment items size %d", items.size());

            // index counts the items visited, including those without an ID. For example, with 3
            // items where the second has inline attachments, the loop breaks with index 2. If no
            // item has any, index ends equal to the list size.
            int index = 0;
            for (Item item : items) {
                index++;
                ItemId id = item.getId();
                if (id == null) {
                    LogTimber.tag(TAG).debugLog("folderId == null || id == null");
                    continue;
                }

                if (inlineAttachmentFetch(id)) {
                    break;
                }
            }

            LogTimber.tag(TAG).debugLog("Find Items = %d, index = %d", items.size(), index);

            // Success is reported whenever a search found items, even if none of them had an
            // inline attachment.
            errorCode = 0;

        } catch (Exception err) {
            err.printStackTrace();
            LogTimber.tag(TAG).debugLog("EWSTaskFindInlineAttachment : %s", err.getMessage());
            errorCode = 65632;
            exception = err;
            LogTimber.tag(TAG).v("run() failed.");
        }

        taskResult.setErrorCode(errorCode);
        taskResult.setException(exception);
    }

    /**
     * Binds the item with only its attachments loaded and returns whether any attachment is
     * inline. When it returns false, nothing is stored. Bind or storage errors propagate to run.
     */
    private boolean inlineAttachmentFetch(ItemId id) throws Exception {
        PropertySet emailProps = new PropertySet();
        emailProps.add(EmailMessageSchema.Attachments);

        EmailMessage item = EmailMessage.bind(service, id, emailProps);
        AttachmentCollection attachmentCollection = item.getAttachments();
        boolean hasInline = false;
        for (Attachment attachment : attachmentCollection) {
            if (attachment.getIsInline()) {
                hasInline = true;
                break;
            }
        }

        if (hasInline) {
            // Saving the unique ID lets the next run take the fast path. The delete call on the
            // next line is made for this message before the new records are created.
            messageRepo.updateLinkEwsId(message.getId(), id.getUniqueId());
            fileManager.deleteInlineImageAttachment(mailbox.getAccountKey(), message.getId());
            File cacheFolder = fileManager.getCacheDir();
            long accountId = mailbox.getAccountKey();


            // For each inline attachment, the record is saved first, so it has an ID that
            // saveAttachment and the later lookup can use. The content is then written to a
            // temporary file in the cache directory and read back into saveAttachment.
            for (Attachment attachment : attachmentCollection) {
                if (attachment.getIsInline()) {
                    AttachmentEntity attInfo = attachmentRepo.createEmptyAttachment();
                    attInfo.setEncoding("base64");
                    attInfo.setSize(attachment.getSize());
                    attInfo.setFileName(attachment.getName());
                    attInfo.setLocation("");
                    attInfo.setMessageKey(message.getId());
                    attInfo.setAccountKey(accountId);
                    // Uses the file extension when one exists; the server's content type is used
                    // only as a fallback.
                    attInfo.setMimeType(getMimeTypeFromFileName(attachment.getName(), attachment.getContentType()));
                    attInfo.setFlags(139264);
                    attInfo.setContentId(attachment.getContentId());

                    attachmentRepo.save(attInfo);

                    IFile outputFile = fileManager.createTempFile("attachment_file", ".tmp", cacheFolder);
                    try {
                        // The cast expects the inline attachment to be a file attachment. Any
                        // other kind throws here after its record has been saved, and the
                        // exception ends the method.
                        FileAttachment fa = (FileAttachment) attachment;
                        BufferedOutputStream stream = outputFile.newBufferedOutputStream();
                        final IFile responseFile = factory.getFileManager().createCacheTempFile("response", ".tmp");
                        final EWSStreamFile parsingFile = new EWSStreamFile(responseFile);

                        try {
                            fa.streamContent(parsingFile, stream);
                            stream.flush();
                        } finally {
                            try {
                                // Closed before the file is reopened for reading below, so every
                                // byte written is in place. A failure while closing is ignored.
                                stream.close();
                            } catch (Exception ex) {
                            }
                        }

                        BufferedInputStream in = outputFile.newBufferedInputStream();
                        try {
                            fileManager.saveAttachment(in, attInfo);
                        } finally {
                            IOUtils.closeQuietly(in);
                        }
                    } finally {
                        // Runs even when streaming or saving throws, so the temporary file is
                        // removed on every path.
                        outputFile.delete();
                    }

                    // inform ui
                    AttachmentEntity newAttInfo = attachmentRepo.getAttachment(attInfo.getId());
                    // Rereads the saved record by ID and broadcasts it only if the lookup finds
                    // it.
                    if (newAttInfo != null) {
                        envManager.broadcastAttachment(newAttInfo);
                    }
                }
            }
        }

        return hasInline;
    }

    /**
     * Works out a MIME type from the file name's extension. For example, "photo.JPG" has its dot
     * at 5, giving the extension "jpg" for the lookups. For ".png" (dot at 0) or "file." (dot
     * last), there is no extension, so it returns contentType, or "application/octet-stream" when
     * that is empty. An extension that neither lookup knows, such as "xyz", yields
     * "application/xyz".
     */
    public String getMimeTypeFromFileName(String fileName, String contentType) {
        String type = TextUtils.isEmpty(contentType) ? "application/octet-stream" : contentType;
        if (TextUtils.isEmpty(fileName)) {
            return type;
        }

        int dotPos = fileName.lastIndexOf('.');
        String extension = null;
        if (0 < dotPos && dotPos < fileName.length() - 1) {
            extension = fileName.substring(dotPos + 1).toLowerCase();
        }

        if (extension == null) {
            return type;
        }

        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            // lookup for additional mappings
            mimeType = MimeTable.getMimeTypeByExt(extension);
        }
        // An empty string from the extra table counts as not found, just like null.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "application/" + extension;
        }
        return mimeType;
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    /**
     * Carries run's outcome. The private constructor means only this task creates it, with the
     * failure code and a null exception until run sets them.
     */
    public static class Result implements EWSTaskResult {
        private int errorCode = 65632;
        private Exception exception = null;

        private Result() {}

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
