/*
 * Runs one page of an Exchange online search through the EWS managed API and stores the hits as
 * messages of the account's search folder. makeupEWSCommand wraps an InternalTask, whose run hands
 * the executing ExchangeService to the private run, and handleResponse returns that task's error
 * code. run builds the query text, finds one page of item ids, and splits hits already stored
 * locally from unseen ones. It fetches only the unseen ones through EWSJobFetchItem, converts and
 * saves them. The paging fields are written in a finally block once a page reaches saving, and
 * callers read them afterwards through getTotalCount, getEndIndex and isEndRange.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.job.SearchMessageRepository;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.manager.IConversationIdGenerator;
import com.brivirix.hd3.domain.model.search.SearchSyntax;
import com.brivirix.hd3.domain.model.search.SearchSyntaxQueryType;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.nfm.NFMVeritas;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.search.ItemTraversal;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

public class EWSJobFindMessage extends EWSJob {
    private static final String TAG = EWSJobFindMessage.class.getSimpleName();
    private final EWSOperations mOperations;
    private final String mFolderId;
    private final SearchSyntax mQuery;
    private final boolean mDeepTraversal;
    /**
     * mStartIndex..mEndIndex is the inclusive range asked for. After a page is stored, mEndIndex
     * holds the server's next offset. For example, start 0 and end 19 ask for up to 20 items from
     * offset 0. If the server reports a next offset of 20, getEndIndex returns 20.
     */
    int mStartIndex;
    int mEndIndex;
    /**
     * Server-reported total hit count, 0 until a page reaches the save step.
     */
    int mTotalCount;
    /**
     * Set true when the server reports no next page offset; nothing here resets it to false.
     */
    private boolean mEndOfScope;
    private final Date mStartDate;
    private final Date mEndDate;
    /**
     * When true, run updates the delete flags of every message in the search folder before
     * querying.
     */
    private final boolean mRebuildResults;
    private final SearchMessageRepository mSearchMessageRepo;
    private final MessageRepository mMessageRepo;
    private final NFMVeritas mVeritas;
    private final AccountEntity mAccount;
    /**
     * Row id of the account's search folder; every stored hit gets it as mailbox key, and the
     * constructor replaces the -1.
     */
    private long mSearchFolderRowId = -1;
    /**
     * Passed into each SearchMessageRepository.Param so conversion applies in-app attachment
     * encryption when compliance needs it.
     */
    private final boolean mUseAttachmentEncryption;

    public EWSJobFindMessage(Context context, EWSOperations operations, AccountEntity account, String folderId,
                             SearchSyntax query, boolean deepTraversal, Date from, Date to,
                             int startIndex, int endIndex, boolean rebuildResults,
                             DomainFactory factory) {
        super(context, operations, factory);
        mOperations = operations;
        mFolderId = folderId;
        mQuery = query;
        mStartDate = from;
        mEndDate = to;
        mStartIndex = startIndex;
        mEndIndex = endIndex;
        mTotalCount = 0;
        mDeepTraversal = deepTraversal;
        mRebuildResults = rebuildResults;
        mAccount = account;
        // Needs mAccount, which is assigned on the line above; moving this call earlier would
        // dereference a null account.
        mSearchFolderRowId = getSearchFolderRowId();
        mVeritas = mComplianceManager.getVeritas(mAccount);
        mMessageRepo = factory.getMessageRepository();
        mUseAttachmentEncryption = mComplianceManager.needInAppEncryption();
        mSearchMessageRepo = new SearchMessageRepository(context, mDomainFactory);
    }

    /**
     * Creates the search folder if the account has none, so the returned row id is always a stored
     * mailbox.
     */
    private long getSearchFolderRowId() {
        MailboxEntity mailbox = mMailboxRepository.getOrCreateSearchFolder(mAccount.getId());
        return mailbox.getId();
    }

    @Override
    int parseElement(final EWSTaskResult response) throws EWSResponseException, IOException {
        return response.getErrorCode();
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        // The task keeps a reference to this job so the command's service call ends in this job's
        // run and writes its paging fields.
        EWSTask task = new InternalTask(mContext, mDomainFactory, this);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.ONLINE_SEARCH);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }

    @Override
    public String getErrorDetails() {
        return null;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int getEndIndex() {
        return mEndIndex;
    }

    public boolean isEndRange() {
        return mEndOfScope;
    }

    /**
     * Adapter that lets the EWS command machinery drive this job; its result is null until run has
     * finished.
     */
    static class InternalTask extends EWSTask {
        private final EWSJobFindMessage findJob;
        private EWSTaskResult mTaskResult;

        public InternalTask(Context context, DomainFactory factory, EWSJobFindMessage findJob) {
            super(context, factory);
            this.findJob = findJob;
        }

        @Override
        public void run() {
            // service is the ExchangeService the task infrastructure provides; the result is
            // stored for getResult.
            mTaskResult = findJob.run(service);
        }

        @Override
        public EWSTaskResult getResult() {
            return mTaskResult;
        }
    }

    /**
     * Error code 0 is set at the start and every failing, empty or stopped path sets 2, so callers
     * see 0 only when a page was found, fetched and saved.
     */
    private EWSTaskResult run(ExchangeService service) {
        // Thrown rather than reported as code 2, so it propagates out of the task's run.
        if (mQuery == null) {
            throw new IllegalArgumentException("Query should not be NULL.");
        }


        if (mRebuildResults) {
            mMessageRepo.updateDeleteFlagsAllMessageByMailboxId(mAccount.getId(), mSearchFolderRowId);
        }

        EWSSimpleTaskResult taskResult = new EWSSimpleTaskResult();
        final String searchQuery;
        // With no dates the query is only the syntax's EasFind form.
        if (mStartDate == null && mEndDate == null) {
            searchQuery = mQuery.createQuery(SearchSyntaxQueryType.EasFind);
        } else {
            Date start = mStartDate;
            Date end = mEndDate;
            // A missing start becomes the epoch and a missing end becomes now; when both are given
            // they are used unchanged.
            if (start == null) {
                start = new Date(0);
            } else if (end == null) {
                end = new Date(System.currentTimeMillis());
            }
            
            // Locale.US keeps the MM/dd/yyyy digits and separators independent of the device
            // locale; the text becomes "Received:from..to " followed by " AND " and the query when
            // it is not empty.
            DateFormat sdFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            String from = sdFormat.format(start);
            String to = sdFormat.format(end);
            StringBuilder sb = new StringBuilder();
            sb.append("Received:").append(from).append("..").append(to).append(" ");
            String query = mQuery.createQuery(SearchSyntaxQueryType.EasFind);
            if (!TextUtils.isEmpty(query)) {
                sb.append(" AND ").append(query);
            }
            searchQuery = sb.toString();
        }

        // ParentFolderId is required later to map each hit to a local mailbox; a failure to add a
        // property is only printed and loading continues.
        PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly);
        try {
            propertySet.add(ItemSchema.ParentFolderId);
            propertySet.add(ItemSchema.Subject);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Page size comes from the inclusive range: start 20, end 39 asks for 20 items at offset
        // 20.
        ItemView view = new ItemView(mEndIndex - mStartIndex + 1);
        view.setOffset(mStartIndex);
        view.setTraversal(ItemTraversal.Shallow);
        taskResult.setErrorCode(0);
        try {
            FindItemsResults<Item> results = retrieveFindItem(service, mFolderId, searchQuery, view);
            // A null result (empty or "0" folder id) or an empty page sets code 2 and leaves the
            // paging fields untouched.
            if (results != null && results.getItems() != null && !results.getItems().isEmpty()) {
                // Load properties
                service.loadPropertiesForItems(results, propertySet);

                // Checked after the network round trip so a stopped operation writes nothing.
                if (mOperations.isStopped() || mOperations.isInterrupted()) {
                    taskResult.setErrorCode(2);
                    return taskResult;
                }

                // Local mailboxes of the account, used both to resolve each hit's parent folder
                // and later by the converter.
                List<MailboxEntity> mailboxReference = mMailboxRepository.getMailboxReference(mAccount.getId(), true);
                List<MessageEntity> syncEmails = Lists.newArrayList();
                List<Long> existsMessageIds = Lists.newArrayList();

                List<ItemId> syncItemIds = Lists.newArrayList();
                for (Item item : results) {
                    if (item == null) {
                        continue;
                    }

                    MessageEntity msg = mMessageRepo.createEmptyMessage();
                    msg.setSearchKeyword(mQuery.getSearch());
                    String collectionId = item.getParentFolderId().getUniqueId();
                    // Hits whose parent folder matches no local mailbox are dropped before lookup
                    // and fetch.
                    MailboxEntity mailbox = findMailbox(collectionId, mailboxReference);
                    if (mailbox == null) {
                        continue;
                    }

                    msg.setAccountKey(mAccount.getId());
                    msg.setMailboxKey(mSearchFolderRowId);
                    msg.setServerId(item.getId().getUniqueId());
                    msg.setSourceMailboxKey(mailbox.getId());
                    msg.setTmpCollectionId(collectionId);

                    // A hit counts as known if it exists in its source mailbox or already in the
                    // search folder; only ids above 0 count as found.
                    long id = mMessageRepo.getMessageIdByServerId(mailbox, msg.getServerId());
                    if (id <= 0) {
                        id = mMessageRepo.findMessageIdByServerIdFromSearch(mSearchFolderRowId, mailbox, msg.getServerId());
                        if (id <= 0) {
                            syncEmails.add(msg);
                            syncItemIds.add(item.getId());
                        } else {
                            existsMessageIds.add(id);
                        }
                    } else {
                        existsMessageIds.add(id);
                    }
                }
                // Known hits are not refetched; only their search keyword is refreshed.
                mMessageRepo.updateSearchKeyword(mQuery.getSearch(), existsMessageIds);

                // 이메일 다운로드

                List<MessageEntity> newEmails = Lists.newArrayList();
                // Only unseen hits are fetched. A failed fetch yields null and fails the page
                // before its paging state is recorded.
                List<EWSJobFetchItem.FetchResult> fetchResults = fetchItem(syncItemIds);
                // A page whose hits are all known still proceeds, because fetchItem returns an
                // empty list, not null, for no ids.
                if (fetchResults == null || mOperations.isStopped() || mOperations.isInterrupted()) {
                    taskResult.setErrorCode(2);
                    return taskResult;
                }

                // A protocol version that does not parse as a double throws, which the outer catch
                // turns into code 2.
                EmailAdapterHelper adapterHelper = new EmailAdapterHelper(mContext, mDomainFactory, mVeritas, mAccount, null, null,
                        mAccount.getEmailAddress(), mAccount.getServerType(),
                        Double.parseDouble(mAccount.getProtocolVersion()));

                // Each fetch result is matched to the pending placeholder with the same server id
                // and collection id; the first match wins.
                for (EWSJobFetchItem.FetchResult r : fetchResults) {
                    for (MessageEntity msg : syncEmails) {
                        if (TextUtils.equals(msg.getServerId(), r.getServerId())) {
                            if (TextUtils.equals(msg.getTmpCollectionId(), r.getCollectionId())) {
                                ApplicationDataElement.EmailProperties email = r.getEmail();
                                BodyElement body = r.getBody();
                                AttachmentsElement attachments = r.getAttachments();
                                RightsManagementLicenseElement rmLicense = r.getRmLicense();

                                SearchMessageRepository.Param param =
                                        new SearchMessageRepository.Param(mAccount, msg.getServerId(), "2", ClassElement.EMAIL, r.getCollectionId(),
                                                email, body, attachments, rmLicense,
                                                mVeritas, mailboxReference, 0,
                                                true, null, false, false, mUseAttachmentEncryption);

                                // The converted entity then gets the placeholder's keyword and
                                // keys, so it is stored under the search folder while remembering
                                // its source mailbox.
                                MessageEntity message = mSearchMessageRepo.createEmailItem(adapterHelper, param);
                                message.setSearchKeyword(msg.getSearchKeyword());
                                message.setAccountKey(msg.getAccountKey());
                                message.setMailboxKey(msg.getMailboxKey());
                                message.setServerId(msg.getServerId());
                                message.setSourceMailboxKey(msg.getSourceMailboxKey());
                                newEmails.add(message);
                                break;
                            }
                        }
                    }
                }

                // Conversation ids are assigned to the new entities before they are saved.
                IConversationIdGenerator convIdGen = mDomainFactory.createConversationIdGenerator(mAccount.getId());
                convIdGen.generate(newEmails);

                // A nonzero save status fails the page, yet the finally block still records paging
                // state, so the next request moves past this page.
                try {
                    int resultStatus = mMessageRepo.save(newEmails);
                    if (resultStatus != 0) {
                        taskResult.setErrorCode(2);
                        return taskResult;
                    }
                } finally {
                    // Record paging state for the next search request
                    if (results != null) {
                        // Example: next offset 20 sets mEndIndex to 20; a null next offset sets
                        // mEndOfScope and leaves mEndIndex as it was.
                        mTotalCount = results.getTotalCount();
                        if (results.getNextPageOffset() == null) {
                            mEndOfScope = true;
                        } else {
                            mEndIndex = results.getNextPageOffset();
                        }
                    }
                }

            } else {
                taskResult.setErrorCode(2);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            taskResult.setException(ex);
            taskResult.setErrorCode(2);
        }

        return taskResult;
    }

    /**
     * Returns null without calling the server when the folder id is empty or "0".
     */
    private FindItemsResults<Item> retrieveFindItem(ExchangeService service, final String folderId, final String searchQuery,
                                                    final ItemView view) throws Exception {
        if (TextUtils.isEmpty(folderId) || "0".equalsIgnoreCase(folderId)) {
            return null;
        }
        FolderId id = new FolderId(folderId);
        return service.findItems(id, searchQuery, view);
    }

    /**
     * Returns an empty list for no ids, the fetched results only for status 0, and null for any
     * other status or an exception.
     */
    private List<EWSJobFetchItem.FetchResult> fetchItem(List<ItemId> ids) {
        if (ids.isEmpty()) {
            return Lists.newArrayList();
        }

        try {
            EWSJobFetchItem fetchJob = new EWSJobFetchItem(mContext, mDomainFactory, mNotifier, mAccount, ids);
            // Only status 0 yields results. Other statuses and exceptions give null.
            int status = fetchJob.run(mAccount, mOperations.getProperties());
            if (status == 0) {
                return fetchJob.getFetchResult();
            } else {
                LogTimber.tag(TAG).i("Fetch failed... " + status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Linear search by server id; an empty collection id or no match gives null.
     */
    private MailboxEntity findMailbox(final String collectionId, final List<MailboxEntity> reference) {
        if (!TextUtils.isEmpty(collectionId)) {
            for (MailboxEntity info : reference) {
                if (collectionId.equals(info.getServerId())) {
                    return info;
                }
            }
        }

        return null;
    }
}
