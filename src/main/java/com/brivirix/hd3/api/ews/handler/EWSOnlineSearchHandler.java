/*
 * Runs a server-side message search for one account and records its progress and result count on
 * the account's type-8 search mailbox. It picks the folder server ID to search, builds a find job
 * for the requested index range, marks the search mailbox, runs the job, and in a finally block
 * writes a completion state and count. Paging relies on a static end-of-range count shared by
 * every instance, which is reset when a search starts at offset 0.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.ops.SearchMessageOperation;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.job.EWSJobFindMessage;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.ISearchParams;
import com.brivirix.hd3.domain.model.SearchFilter;
import com.brivirix.hd3.domain.model.search.SearchSyntax;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public class EWSOnlineSearchHandler extends EWSOperations implements SearchMessageOperation {

    private final static String TAG = "EWSOnlineSearch";

    private final MailboxRepository mMailboxRepo;

    /**
     * Holds the count derived from an end index when the server reports no total. Because it is
     * static, it carries over between pages and between handler instances.
     */
    private static int sEndOfRangeCount = 0;

    public EWSOnlineSearchHandler(Context context, AccountEntity account, CommandAlarm commandAlarm, DomainFactory domainFactory) {
        super(context, account, commandAlarm, domainFactory);
        mMailboxRepo = domainFactory.getMailboxRepository();
    }

    private boolean isSuccess(int status) {
        return status == 0;
    }

    @Override
    public int searchMailbox(@NotNull ISearchParams searchParams, long destMailboxId) {
        int res = 0;
        int offset = searchParams.getOffset();
        int limit = searchParams.getLimit();
        String filter = searchParams.getFilter();
        long mailboxId = searchParams.getMailboxId();
        // Offset 0 marks the first page and is passed to the job as its rebuild flag.
        boolean isRebuild = (offset == 0);
        boolean isDeepTraversal = searchParams.getIncludeChildren();
        searchParams.getUUID();
        Date startDate = searchParams.getStartDate();
        Date endDate = searchParams.getEndDate();

        // Starting a new search clears any count carried over from an earlier one.
        if (offset == 0) {
            sEndOfRangeCount = 0;
        }

        MailboxEntity source = mMailboxRepo.getMailbox(mailboxId);
        String mailboxServerId;

        // Whole-mailbox and virtual-mailbox searches use the server ID "0" rather than a folder's
        // own ID.
        if (searchParams.getEntireMailbox() || MailboxEntity.isVirtualMailbox(mailboxId)) {
            mailboxServerId = "0";
        } else {
            // A search-folder source is swapped for the account's type-0 mailbox before the checks
            // below.
            if (source != null && source.isSearchFolder()) {
                source = mMailboxRepo.getMailboxByAccountIdAndType(mAccount.getId(), 0);
            }

            if (source != null) {
                // Types 4 and 3, or a source that is still a search folder after the swap, are
                // refused. They return a count of 0 without running a job or touching the search
                // mailbox.
                if (source.getType() == 4 || source.getType() == 3 || source.isSearchFolder()) {
                    LogTimber.tag(TAG, mAccount.getId()).w("Specific mailbox searching is not supported");
                    return res;
                }

                mailboxServerId = source.getServerId();
            } else {
                LogTimber.tag(TAG, mAccount.getId()).w("Search target mailbox is none");
                return res;
            }
        }

        int status = 0;
        int start = offset;
        // The range is inclusive: offset 0 with limit 30 gives start 0 and end 29.
        int end = (offset + limit) - 1;

        filter = SearchFilter.get(filter);
        SearchSyntax syntax = new SearchSyntax(filter);
        EWSJobFindMessage job = new EWSJobFindMessage(mContext, this, mAccount, mailboxServerId, syntax, isDeepTraversal, startDate, endDate, start, end, isRebuild,  mDomainFactory);

        MailboxEntity searchMailbox = mMailboxRepo.getMailboxByAccountIdAndType(mAccount.getId(), 8);

        // Without a search mailbox there is nowhere to record status, so nothing runs and 0 is
        // returned.
        if (searchMailbox == null) {
            return 0;
        }

        try {
            // Status 4 is set before the job runs; the finally block always overwrites it with
            // state 0.
            mMailboxRepo.updateSyncStatus(searchMailbox, 4);
            status = job.run(mAccount, getProperties());
        } catch (EWSCommonException e) {
            // EWS errors keep their own status code. Any other exception becomes 65632, and both
            // take the error branch below with a count of 0.
            status = e.getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            status = 65632;
        } finally {
            int next;

            if (isSuccess(status)) {
                // success
                LogTimber.tag(TAG).v("searchMailbox() #1." + status + ", total:" + job.getTotalCount() + ",lastIndex:" + job.getEndIndex() + ",sEndOfRangeCount:" + sEndOfRangeCount);

                // An end index of 0 yields a count only when the job reports end of range. In that
                // case the count is the one saved from an earlier page; otherwise the result stays
                // 0.
                if (job.getEndIndex() == 0) {
                    if (job.isEndRange()) {
                        res = sEndOfRangeCount;
                    }
                } else if (job.getTotalCount() == 0 && job.getEndIndex() > 0) {
                    // no total count reported; derive it from the last index
                    res = (job.getEndIndex() + 1);
                    // Saved so that a later page ending with index 0 can still report this count.
                    sEndOfRangeCount = res;
                } else {
                    // When the server reports a total, it is used as is.
                    res = job.getTotalCount();
                }

                // 107 when the range has ended, the count is 0, or the page reaches the last item
                // (end 29 >= res 30 - 1); otherwise 0.
                if (job.isEndRange() || res == 0 || end >= res - 1) {
                    next = 107;
                } else {
                    next = 0;
                }
            } else {
                // ERROR
                next = 106;
            }

            // Writes state 0, the next code, the count and the current time whether the job
            // succeeded or failed.
            mMailboxRepo.updateSyncStatus(searchMailbox, 0, next, res, System.currentTimeMillis());
        }

        return res;
    }
}
