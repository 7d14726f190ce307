/*
 * Fetches the free/busy schedule for one mailbox's address from Exchange through
 * GetUserAvailability and turns each returned busy block into a local appointment object. run
 * hands off to executeDownSync, which clears the mailbox's stored EWS items, resolves the address
 * to query, requests the repository's time window and wraps every CalendarEvent in a FreeBusyItem
 * made by its Builder. Error code, exception, a fixed sync state and the built items go into the
 * single DownAvailabilityItemsResult that getResult returns. getResult therefore reflects a run
 * only after run has returned.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.EWSRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import kotlin.Pair;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.availability.AvailabilityData;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.response.AttendeeAvailability;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.misc.availability.AttendeeInfo;
import microsoft.exchange.webservices.data.misc.availability.AvailabilityOptions;
import microsoft.exchange.webservices.data.misc.availability.GetUserAvailabilityResults;
import microsoft.exchange.webservices.data.misc.availability.TimeWindow;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.availability.CalendarEvent;
import microsoft.exchange.webservices.data.property.complex.availability.CalendarEventDetails;

public class EWSTaskDownAvailabilityFolderItems extends EWSTask {
    private static final String TAG = "EWSTaskDownSync";
    /**
     * Only logged, as poolingSyncState; the sync state reported in the result is the fixed value
     * chosen inside executeDownSync.
     */
    private final String syncState;
    private final int maxChangesReturned;
    private final MailboxEntity mailbox;
    /**
     * Filled in by run and handed out by getResult; its error code starts at 65632 until a run
     * writes one.
     */
    private DownAvailabilityItemsResult taskResult = new DownAvailabilityItemsResult();

    private EWSRepository repository;
    private CalendarRepository calendarRepo;
    private AccountRepository accountRepo;

    /**
     * Captures the three repositories from the factory; no server or database work happens until
     * run.
     */
    public EWSTaskDownAvailabilityFolderItems(final Context context,
                                              DomainFactory factory,
                                              final String syncState,
                                              final MailboxEntity mailbox,
                                              final int maxChangesReturned) {
        super(context, factory);

        this.syncState = syncState;
        this.mailbox = mailbox;
        this.maxChangesReturned = maxChangesReturned;

        this.taskResult = new DownAvailabilityItemsResult();
        this.repository = factory.getEWSRepository();
        this.calendarRepo = factory.getCalendarRepository();
        this.accountRepo = factory.getAccountRepository();
    }


    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");
        // Exceptions raised inside executeDownSync's try block are recorded in taskResult rather
        // than thrown out of run.
        executeDownSync(service, taskResult, mailbox, syncState, maxChangesReturned);
    }

    private void executeDownSync(
        final ExchangeService service,
        final DownAvailabilityItemsResult result,
        final MailboxEntity mailbox,
        final String poolingSyncState,
        final int maxToReturn) {

        LogTimber.tag(TAG).v("!!! executeDownSync() !!!");

        Exception ex = null;
        // Reported as the sync state on every exit path; EWSTaskDownSyncFolderItems treats this
        // exact value like "0" and restarts from an empty sync state.
        String syncState = "free-busy-sync-state";
        EWSClassType classType = EWSClassType.IPFAppointment;
        // Stays false: the availability call returns its whole window in one response, and nothing
        // here pages through results.
        boolean moreAvailable = false;
        String folderId = mailbox.getServerId();
        int resultErrorCode = 0;

        LogTimber.tag(TAG).v("Sync IdOnly. folderId[%s], syncState[%s]", EWSDebugUtils.toShortString(folderId), EWSDebugUtils.toShortString(poolingSyncState));

        try {

            // 처음에 전체 삭제. delta sync를 하지 않고 full sync만 한다.
            repository.clearEWSItems(mailbox);

            String emailAddress = calendarRepo.getShareEmailAddress(mailbox);
            // Fallback rule: with no shared address, the account's own address is used only when
            // the mailbox type is 65 and the account protocol type is 2; any other combination
            // ends the task.
            if (TextUtils.isEmpty(emailAddress)) {
                AccountEntity account = accountRepo.getAccount(mailbox.getAccountKey());
                if (mailbox.getType() == 65 && account.getProtocolType() == 2) {
                    emailAddress = account.getEmailAddress();
                } else {
                    // This return skips the common tail, so only the sync state is written; error
                    // code, class and folder id keep their earlier values (65632 for the error
                    // code on a fresh result).
                    result.setSyncState(syncState);
                    LogTimber.tag(TAG).i("Shared EmailAddress should not be null!!");
                    return;
                }
            }

            ArrayList<AttendeeInfo> attendees = new ArrayList<>();
            // One attendee per call, so each AttendeeAvailability in the response belongs to this
            // address.
            attendees.add(new AttendeeInfo(emailAddress));

            // The repository supplies the window as a (start, end) pair; both dates go into
            // TimeWindow unchanged.
            Pair<Date, Date> timeWindow = repository.getUserAvailabilityTimeWindow();
            AvailabilityOptions options = new AvailabilityOptions();
            // FreeBusy asks for schedule data only, with default AvailabilityOptions.
            GetUserAvailabilityResults freebusyResult = service.getUserAvailability(attendees, new TimeWindow(timeWindow.getFirst(), timeWindow.getSecond()), AvailabilityData.FreeBusy, options);

            ArrayList<Item> freeBusyItems = Lists.newArrayList();

            // A null response or a null availability collection leaves freeBusyItems empty, which
            // is still stored as a success below.
            if (freebusyResult != null) {
                ServiceResponseCollection<AttendeeAvailability> availabilities = freebusyResult.getAttendeesAvailability();
                if (availabilities != null) {

                    for (AttendeeAvailability availability : availabilities) {
                        availability.getViewType();

                        Collection<CalendarEvent> events = availability.getCalendarEvents();

                        for (CalendarEvent event : events) {
                            CalendarEventDetails details = event.getDetails();

                            // Empty strings cover events without details; when details exist,
                            // their subject and location are copied as they are, which may be
                            // null.
                            String subject = "";
                            String location = "";
                            if (details != null) {
                                subject = details.getSubject();
                                location = details.getLocation();
                            }
                            FreeBusyItem.Builder freeBusyBuilder = new FreeBusyItem.Builder();
                            freeBusyBuilder.setSubject(subject);
                            freeBusyBuilder.setLocation(location);
                            freeBusyBuilder.setStartDate(event.getStartTime());
                            freeBusyBuilder.setEndDate(event.getEndTime());
                            freeBusyBuilder.setFreeBusyStatus(event.getFreeBusyStatus());

                            // build needs the service because the Appointment superclass
                            // constructor takes it; each built item also gets a fresh random id.
                            freeBusyItems.add(freeBusyBuilder.build(service));
                        }

                    }

                    // This counts attendee responses, not events. The event count is
                    // freeBusyItems.size().
                    int totalItemCount = availabilities.getCount();
                    LogTimber.tag(TAG).v("IdOnly sync result. count: %d", totalItemCount);

                }
            }

            // Stored even when empty, so a successful run hands back an empty list rather than
            // null.
            result.setSyncSucceedItems(freeBusyItems);

            resultErrorCode = 0;
            LogTimber.tag(TAG).v("Sync success. more available? %b, syncState=UserAvailability", moreAvailable);
            LogTimber.tag(TAG).v("Sync result [success:%d]", freeBusyItems.size());

        } catch (Exception e) {
            e.printStackTrace();
            // handleException maps the exception to the error code stored below; succeedItems is
            // not set on this path and keeps its earlier value, null on a fresh result.
            resultErrorCode = EWSCommonException.handleException(e);
            ex = e;
            LogTimber.tag(TAG).v("run() failed.");
        }

        // Common tail for both success and caught failure, so these six fields are written in
        // either case.
        result.setErrorCode(resultErrorCode);
        result.setException(ex);
        result.setSyncState(syncState);
        result.setSyncClass(classType);
        result.setMoreAvailable(moreAvailable);
        result.setFolderId(folderId);
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    /**
     * Plain holder for one task run. This task writes the error code, exception, sync state,
     * class, paging flag, folder id and succeeded items. The failed, create, update, delete and
     * read-flag lists are written by nothing in this class and stay null unless a caller sets
     * them.
     */
    public static class DownAvailabilityItemsResult implements IEWSTaskSyncItemResult, EWSTaskResult {

        /**
         * Initial value seen by callers until a run writes an error code, including after the
         * early return for a missing address.
         */
        private int errorCode = 65632;
        private Exception exception = null;
        private String folderId;
        private EWSClassType klass;
        private boolean moreAvailable;
        private String syncState;
        private ArrayList<Item> succeedItems;
        private HashMap<String, ServiceError> failedItems;
        private ArrayList<String> createItems;
        private ArrayList<String> updateItems;
        private ArrayList<String> deleteItems;
        private ArrayList<String> readFlagChangedItems;

        /**
         * Protected, yet the enclosing task can still call it because the class is nested.
         */
        protected DownAvailabilityItemsResult() {
            super();
        }

        @Override
        public int getErrorCode() {
            return this.errorCode;
        }

        @Override
        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public Exception getException() {
            return this.exception;
        }

        @Override
        public void setException(Exception ex) {
            this.exception = ex;
        }

        @Override
        public void setMoreAvailable(boolean val) {
            this.moreAvailable = val;
        }

        @Override
        public boolean getMoreAvailable() {
            return this.moreAvailable;
        }

        @Override
        public void setSyncState(String syncState) {
            this.syncState = syncState;
        }

        @Override
        public String getSyncState() {
            return this.syncState;
        }

        @Override
        public void setSyncClass(EWSClassType klass) {
            this.klass = klass;
        }

        @Override
        public EWSClassType getSyncClass() {
            return this.klass;
        }

        @Override
        public void setFolderId(String folderId) {
            this.folderId = folderId;
        }

        @Override
        public String getFolderId() {
            return this.folderId;
        }

        @Override
        public void setSyncSucceedItems(ArrayList<Item> items) {
            this.succeedItems = items;
        }

        @Override
        public ArrayList<Item> getSyncSucceedItems() {
            return this.succeedItems;
        }

        @Override
        public void setSyncFailedItems(HashMap<String, ServiceError> items) {
            this.failedItems = items;
        }

        @Override
        public HashMap<String, ServiceError> getSyncFailedItems() {
            return this.failedItems;
        }

        @Override
        public void setCreateItems(ArrayList<String> items) {
            this.createItems = items;
        }

        @Override
        public ArrayList<String> getCreateItems() {
            return this.createItems;
        }

        @Override
        public void setUpdateItems(ArrayList<String> items) {
            this.updateItems = items;
        }

        @Override
        public ArrayList<String> getUpdateItems() {
            return this.updateItems;
        }

        @Override
        public void setDeleteItems(ArrayList<String> items) {
            this.deleteItems = items;
        }

        @Override
        public ArrayList<String> getDeleteItems() {
            return this.deleteItems;
        }

        @Override
        public void setReadFlagChangedItems(ArrayList<String> items) {
            this.readFlagChangedItems = items;
        }

        @Override
        public ArrayList<String> getReadFlagChangedItems() {
            return this.readFlagChangedItems;
        }
    }

    /**
     * Appointment subclass whose getters return local fields instead of properties loaded from the
     * server. It reports itself as a single, non-recurring appointment, so callers can treat
     * free/busy blocks like ordinary calendar items.
     */
    public static class FreeBusyItem extends Appointment {
        private final String subject;
        private final String location;
        private final Date startDate;
        private final Date endDate;
        private final ItemId itemId;
        private final LegacyFreeBusyStatus freeBusyStatus;

        public FreeBusyItem(ExchangeService service, Builder builder) throws Exception {
            super(service);
            this.subject = builder.subject;
            this.location = builder.location;
            this.startDate = builder.startDate;
            this.endDate = builder.endDate;
            // A random UUID string becomes the item id, so the same busy block gets a different id
            // on every run.
            this.itemId = new ItemId(UUID.randomUUID().toString());
            this.freeBusyStatus = builder.freeBusyStatus;
        }

        @Override
        public LegacyFreeBusyStatus getLegacyFreeBusyStatus() throws ServiceLocalException {
            return this.freeBusyStatus;
        }

        @Override
        public AppointmentType getAppointmentType() throws ServiceLocalException {
            // Fixed to Single, so no occurrence or series handling is triggered by these items.
            return AppointmentType.Single;
        }

        @Override
        public ItemId getId() throws ServiceLocalException {
            return this.itemId;
        }

        @Override
        public String getSubject() {
            return this.subject;
        }

        @Override
        public String getLocation() {
            return this.location;
        }

        @Override
        public Date getStart() throws ServiceLocalException {
            return this.startDate;
        }

        @Override
        public Date getEnd() throws ServiceLocalException {
            return this.endDate;
        }

        /**
         * Mutable staging object; its package-visible fields are read directly by the FreeBusyItem
         * constructor, and any setter not called leaves its field null.
         */
        static class Builder {
            String subject;
            String location;
            Date startDate;
            Date endDate;
            LegacyFreeBusyStatus freeBusyStatus;


            public void setSubject(String subject) {
                this.subject = subject;
            }

            public void setLocation(String location) {
                this.location = location;
            }

            public void setStartDate(Date startDate) {
                this.startDate = startDate;
            }

            public void setEndDate(Date endDate) {
                this.endDate = endDate;
            }

            public void setFreeBusyStatus(LegacyFreeBusyStatus freeBusyStatus) {
                this.freeBusyStatus = freeBusyStatus;
            }

            /**
             * A new FreeBusyItem, with a new random id, is created on each call, so one builder
             * can produce several items.
             */
            public FreeBusyItem build(ExchangeService service) throws Exception {
                return new FreeBusyItem(service, this);
            }
        }
    }
}
