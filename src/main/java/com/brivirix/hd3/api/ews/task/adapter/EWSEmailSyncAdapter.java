/*
 * Email sync adapter for EWS: it binds mail items, records change keys after up-sync, and narrows
 * each downloaded change batch to a lookback window. syncFolderItems first works out the effective
 * lookback, which is the mailbox value or, when that is 0, the account value. It then checks that
 * value against the last recorded lookback, which can throw SyncRangeChangeException before any
 * server call is made. Next it asks the server only for ids and received times, and drops changes
 * received on or before the cutoff that getSyncRange computes. cleanUp uses the same cutoff to
 * delete local messages that fall outside the window.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.SyncRangeChangeException;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.service.SyncFolderItemsScope;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.ItemChange;

import org.joda.time.DateTime;

class EWSEmailSyncAdapter extends EWSDefaultSyncAdapter {

    private static final String TAG = "EWSDownEmailSyncAdapter";
    private final AccountRepository accountRepository;
    private final MessageRepository messageRepository;
    private final MailboxRepository mailboxRepository;
    private final MailboxEntity mailbox;
    private final AccountEntity account;
    /**
     * Requests only the item id plus DateTimeReceived, which is enough for the date filter in
     * syncFolderItems. The static block adds the date field; if that fails the exception is
     * printed and the set stays id-only.
     */
    private static final PropertySet sIdAndDateTime = new PropertySet(BasePropertySet.IdOnly);

    static {
        try {
            sIdAndDateTime.add(ItemSchema.DateTimeReceived);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes a new instance of the {@link EWSEmailSyncAdapter} class.
     *
     * @param classType the class type
     * @param mailbox   the mailbox to sync
     * @param factory   the domain factory.
     */
    public EWSEmailSyncAdapter(EWSClassType classType, MailboxEntity mailbox, DomainFactory factory) {
        super(classType);

        this.accountRepository = factory.getAccountRepository();
        this.mailbox = mailbox;
        // The account is read once here, so later changes to the account's lookback are not seen
        // by syncFolderItems.
        this.account = accountRepository.getAccount(mailbox.getAccountKey());
        this.messageRepository = factory.getMessageRepository();
        this.mailboxRepository = factory.getMailboxRepository();
    }

    /**
     * Bind one item item.
     *
     * @param service     the EWS service
     * @param itemId      the item id
     * @param partSchemas the part schemas
     * @return the item
     * @throws Exception the exception
     */
    @Override
    public Item bindOneItem(ExchangeService service, ItemId itemId, PropertySet partSchemas) throws Exception {
        LogTimber.tag(TAG).v("bindOneItem()");
        return EmailMessage.bind(service, itemId, partSchemas);
    }

    /**
     * Provides any necessary clean up.
     */
    @Override
    public void cleanUp() {
        Date endDate = getSyncRange();
        // A null cutoff means an unlimited range (lookback code 6) and is passed to the repository
        // as -1.
        messageRepository.deleteOutOfSyncRange(mailbox, account, null, endDate == null ? -1 : endDate.getTime());
    }

    /**
     * Up-sync reads back the id, conversation id, conversation index and attachments of each item.
     */
    @Override
    public PropertySet getUpSyncPropertySet() {
        return new PropertySet(
                ItemSchema.Id,
                ItemSchema.ConversationId,
                EmailMessageSchema.ConversationIndex,
                ItemSchema.Attachments
        );
    }

    @Override
    public void updateChangeKey(long mailboxId, List<ItemId> successItemList) {
        // Each ItemId becomes a ServerId pair of unique id and change key, and the whole batch is
        // written in one repository call.
        List<ServerId> serverIds = Lists.newArrayList();
        for (ItemId itemId : successItemList) {
            serverIds.add(new ServerId(itemId.getUniqueId(), itemId.getChangeKey()));
        }

        messageRepository.updateChangeKey(mailboxId, serverIds);
    }

    @Override
    public boolean isFilterSameChangeKey(long mailboxKey, ItemId itemId) {
        // Passes the item's unique id and change key to the message repository, which makes the
        // decision.
        return messageRepository.isFilterSameChangeKey(mailboxKey, itemId.getUniqueId(), itemId.getChangeKey());
    }

    @Override
    public ChangeCollection<ItemChange> syncFolderItems(ExchangeService service, String folderId,
                                                        int pageSize, String syncState) throws Exception {
        int currentSyncRange;

        // A mailbox lookback of 0 means the mailbox inherits the account's lookback.
        if (mailbox.getSyncLookback() == 0) {
            currentSyncRange = account.getSyncLookback();
        } else {
            currentSyncRange = mailbox.getSyncLookback();
        }

        // This must run before the fetch: if the range was widened during an ongoing sync it
        // throws, and no server request is made.
        updateLastSyncLookback(syncState, currentSyncRange);

        Date startDate = getSyncRange();

        ChangeCollection<ItemChange> changeCollection = service.syncFolderItems(new FolderId(folderId), sIdAndDateTime,
                null, pageSize, SyncFolderItemsScope.NormalItems, syncState);

        // With no cutoff the server's collection is returned unchanged.
        if (startDate == null) {
            return changeCollection;
        }

        ChangeCollection<ItemChange> changes = new ChangeCollection<>();

        for (ItemChange change : changeCollection) {
            Item item = change.getItem();
            // An item is kept only if it was received strictly after the cutoff. For example, with
            // a 1-day cutoff at Tuesday 10:00, an item received Tuesday 09:00 is dropped. Changes
            // with no item or no received date, such as deletions, are always kept.
            if (item != null && item.getDateTimeReceived() != null && (startDate.before(item.getDateTimeReceived()))) {
                changes.add(change);
            } else if (item == null || item.getDateTimeReceived() == null) {
                //TODO check deleted items of over the sync range.
                changes.add(change);
            }
        }

        // The sync state and more-changes flag are copied so the caller keeps paging correctly,
        // even when every change in this page was filtered out.
        changes.setSyncState(changeCollection.getSyncState());
        changes.setMoreChangesAvailable(changeCollection.getMoreChangesAvailable());

        return changes;
    }

    /**
     * Applies only when a sync state exists and the lookback differs from the last one. Moving to
     * 6 (unlimited) or to a larger code counts as widening and throws, unless no lookback was
     * recorded yet (0). For example, last 3 and current 5 throws, while last 3 and current 2 is
     * stored. With no sync state, the value is stored only on the first sync, when the last value
     * is 0.
     */
    private void updateLastSyncLookback(String syncState, int currentSyncRange) throws SyncRangeChangeException {
        if (!TextUtils.isEmpty(syncState) && mailbox.getLastSyncLookback() != currentSyncRange) {
            // check sync range
            boolean changeDown = false;
            if (currentSyncRange == 6 && mailbox.getLastSyncLookback() != 6) {
                changeDown = true;
            } else if (currentSyncRange > mailbox.getLastSyncLookback()) {
                changeDown = true;
            }

            if (changeDown && mailbox.getLastSyncLookback() != 0) {
                throw new SyncRangeChangeException(account, mailbox);
            } else {
                // Update a mailbox last sync lookback.
                mailboxRepository.updateLastSyncLookback(mailbox, currentSyncRange);
                // The in-memory entity is updated too, so later checks in this adapter see the new
                // value without re-reading storage.
                mailbox.setLastSyncLookback(currentSyncRange);
            }
        } else if (mailbox.getLastSyncLookback() == 0) {
            // initial sync.
            mailboxRepository.updateLastSyncLookback(mailbox, currentSyncRange);
            mailbox.setLastSyncLookback(currentSyncRange);
        }
    }

    /**
     * Does nothing for email mailboxes.
     */
    @Override
    public void prepareUpSync(ExchangeService service, HashMap<String, EWSItemParam> changeRequestMap,
                              ArrayList<Item> upSyncCreateItemList) {

    }

    /**
     * Maps a lookback code to a cutoff Date: 1 is one day, 2 is three days, 3 is one week, 4 is
     * two weeks and 5 is one calendar month. Code 6 returns null, meaning no limit, and any other
     * code falls back to one week.
     */
    private Date getSyncRange() {
        int syncRange = mailbox.getSyncLookback();
        if (syncRange == 0) {
            try {
                // If this lookup throws, syncRange stays 0 and the default one-week cutoff is
                // used.
                syncRange = accountRepository.getAccountEmailSyncRange(mailbox.getAccountKey());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (syncRange == 6) {
            return null;
        }

        switch (syncRange) {
            case 1:
                // The millisecond products stay within int range; two weeks is 1,209,600,000.
                return new Date(System.currentTimeMillis() - (1000 * 24 * 60 * 60)); // 1 day
            case 2:
                return new Date(System.currentTimeMillis() - (3 * 1000 * 24 * 60 * 60)); // 3 day
            case 3: // week
                return new Date(System.currentTimeMillis() - (7 * 1000 * 24 * 60 * 60)); // a week
            case 4: // 2 week
                return new Date(System.currentTimeMillis() - (2 * 7 * 1000 * 24 * 60 * 60)); // 2 week
            case 5: // a month
                // Uses calendar month subtraction rather than a fixed number of days, so March 31
                // becomes the last day of February.
                DateTime cutoff = DateTime.now().toDateTime().minusMonths(1);
                return new Date(cutoff.getMillis()); // a month

            default:
                return new Date(System.currentTimeMillis() - (7 * 1000 * 24 * 60 * 60));
        }
    }

}
