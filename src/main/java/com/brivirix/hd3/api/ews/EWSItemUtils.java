/*
 * Static helpers that work with an Exchange Web Services server through ExchangeService. They find
 * one occurrence of a recurring appointment, and they bind, update, delete and create items either
 * one at a time or in batches. findOccurrence is the main path. It binds the series master and
 * checks the requested original start against the master's first, last and modified occurrences.
 * Only if none match does it search the series, either by walking occurrence indexes or by paging
 * a calendar view around the target time. Every occurrence match compares strings made by
 * DateTimeUtils, so the caller's originalStart must be in that same format, and the batch methods
 * pair the i-th server response with the i-th requested item.
 */
package com.brivirix.hd3.api.ews;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.MessageDisposition;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.ServiceResult;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AffectedTaskOccurrence;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.response.GetItemResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponse;
import microsoft.exchange.webservices.data.core.response.ServiceResponseCollection;
import microsoft.exchange.webservices.data.core.response.UpdateItemResponse;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.core.service.schema.AppointmentSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfoCollection;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.search.CalendarView;
import microsoft.exchange.webservices.data.search.FindItemsResults;

import org.joda.time.DateTime;

/**
 * Every member is static and the only shared state is two constants, so the methods can be called
 * in any order once the caller has an ExchangeService.
 */
public class EWSItemUtils {
    private static final String TAG = "EWSItemUtils";
    /**
     * Milliseconds in one day, 86,400,000. It is declared long so that products using it in
     * getIndexForInitialSearch are computed in long arithmetic.
     */
    private static final long IN_DAY = 24 * 60 * 60 * 1000;

    /**
     * Returns the ItemId of the occurrence whose formatted original start equals originalStart, or
     * null if none is found. folderId may be null and is used only by the calendar view search.
     * Throws if the master can't be bound.
     */
    public static ItemId findOccurrence(ExchangeService service, String folderId, String masterItemId, String originalStart) throws Exception {

        LogTimber.tag(TAG).v("findOccurrence(%s)", originalStart);

        // Binds the master once with every property the later steps read. The first, last and
        // modified occurrences feed the cheap checks. The recurrence and all-day flag choose and
        // shape the series search. The iCal UID filters calendar view results, and the parent
        // folder is the fallback calendar.
        Appointment master = Appointment.bind(service, new ItemId(masterItemId), new PropertySet(
                AppointmentSchema.ICalUid,
                AppointmentSchema.Recurrence,
                AppointmentSchema.IsAllDayEvent,
                AppointmentSchema.FirstOccurrence,
                AppointmentSchema.LastOccurrence,
                AppointmentSchema.ModifiedOccurrences,
                ItemSchema.ParentFolderId));

        ItemId itemId;
        
        // Case 1: search m/O at first occurrence.
        itemId = findOccurrenceAtFirstOccurrence(master, originalStart);
        if (itemId != null) {
            LogTimber.tag(TAG).v("Found in First Occurrence");
            return itemId;
        }

        // Case 2: search m/O at last occurrence.
        itemId = findOccurrenceAtLastOccurrence(master, originalStart);
        if (itemId != null) {
            LogTimber.tag(TAG).v("Found in Last Occurrence");
            return itemId;
        }

        // Case 3: Search m/O at modified occurrence.
        itemId = findOccurrenceAtModifiedOccurrences(master, originalStart);
        if (itemId != null) {
            LogTimber.tag(TAG).v("Found in Modified Occurrence");
            return itemId;
        }

        // Case 4: ok, it can't find occurrences at first/last/modified.
        // must search series.

        // If the series spans too wide a range for a calendar view, search by occurrence index;
        // otherwise search a calendar view window around the original start.

        boolean isRangeTooWide = isSearchRangeTooWide(master);
        if (isRangeTooWide) {
            itemId = findOccurrenceByIndex(service, master, originalStart);
            if (itemId != null) {
                LogTimber.tag(TAG).v("Found by occurrence index search.");
                return itemId;
            }
        } else {
            itemId = findOccurrenceByDateRange(service, folderId, master, originalStart);
            if (itemId != null) {
                LogTimber.tag(TAG).v("Found by occurrence calendar view search.");
                return itemId;
            }
        }

        LogTimber.tag(TAG).v("Occurrence not found !");

        // Here itemId still holds the null returned by whichever series search ran.
        return itemId;
    }
    
    /**
     * Formats the master's first occurrence with the same DateTimeUtils converter as the caller's
     * value and compares the strings. Returns null when the master has no first occurrence info or
     * the strings differ.
     */
    public static ItemId findOccurrenceAtFirstOccurrence(Appointment master, String occurrenceOriginalStart) throws ServiceLocalException {

        OccurrenceInfo first = master.getFirstOccurrence();

        if (first != null) {
            // check originalStart.
            Date date = first.getOriginalStart();

            String firstOriginalStart = DateTimeUtils.convertToEasDateTime(date.getTime());

            if (firstOriginalStart.equals(occurrenceOriginalStart)) {
                return first.getItemId();
            }
        }

        return null;
    }

    /**
     * Same check as the first-occurrence lookup, applied to the master's last occurrence.
     */
    public static ItemId findOccurrenceAtLastOccurrence(Appointment master, String occurrenceOriginalStart) throws ServiceLocalException {
        OccurrenceInfo last = master.getLastOccurrence();

        if (last != null) {

            Date date = last.getOriginalStart();

            String lastOriginalStart = DateTimeUtils.convertToEasDateTime(date.getTime());

            if (lastOriginalStart.equals(occurrenceOriginalStart)) {
                return last.getItemId();
            }
        }

        return null;
    }

    /**
     * Scans the modified occurrences in the order the collection gives them and returns the first
     * whose formatted original start matches. Returns null when the collection is missing, empty
     * or has no match.
     */
    public static ItemId findOccurrenceAtModifiedOccurrences(Appointment master, String occurrenceOriginalStart) throws ServiceLocalException {

        OccurrenceInfoCollection collection = master.getModifiedOccurrences();

        if (collection != null) {
            List<OccurrenceInfo> infos = collection.getItems();

            for (OccurrenceInfo info : infos) {

                Date date = info.getOriginalStart();

                String modifiedOriginalStart = DateTimeUtils.convertToEasDateTime(date.getTime());

                if (modifiedOriginalStart.equals(occurrenceOriginalStart)) {
                    return info.getItemId();
                }
            }
        }

        return null;
    }

    /**
     * Decides whether a calendar view window would be too large. A weekly series with interval 3
     * gives false, so the view search runs, while interval 6 gives true. Daily interval 31 stays
     * false and 32 turns true. Any pattern that is neither daily nor weekly is always too wide.
     */
    private static boolean isSearchRangeTooWide(Appointment master) throws ServiceLocalException {

        boolean isTooWide = false;

        Recurrence recurrence = master.getRecurrence();
        EWSRecurrencePattern pattern = EWSRecurrencePattern.parse(recurrence);
        EWSRecurrencePattern.Pattern p = pattern.getPattern();

        if (p == EWSRecurrencePattern.Pattern.Daily || p == EWSRecurrencePattern.Pattern.DailyRegeneration) {
            if (pattern.getInterval() > 31) {
                isTooWide = true;
            }
        } else if (p == EWSRecurrencePattern.Pattern.Weekly || p == EWSRecurrencePattern.Pattern.WeeklyRegeneration) {
            if (pattern.getInterval() > 5) {
                isTooWide = true;
            }
        } else {
            isTooWide = true;
        }

        return isTooWide;
    }

    /**
     * Walks occurrence indexes from an estimate toward the target. Each step binds occurrence
     * number index and compares its formatted original start. It then moves one index later if the
     * target is after that occurrence and one earlier otherwise. Returns the match's id, or null
     * when the server reports the index out of range, the index drops below zero, or 30 counted
     * attempts pass.
     */
    public static ItemId findOccurrenceByIndex(ExchangeService service, Appointment master, String occurrenceOriginalStart) {

        LogTimber.tag(TAG).v("findOccurrenceByIndex(%s)", occurrenceOriginalStart);

        // The attempt budget. Successful binds and unrecognised errors each add one to loop;
        // errors about deleted occurrences add nothing.
        int maxLoop = 30;
        int loop = 0;

        // Parsed once and reused at every step to decide the direction of the walk.
        long occurrenceMillis = DateTimeUtils.parseDateTimeToMillis(occurrenceOriginalStart);

        // estimate the initial occurrence index.
        long index = getIndexForInitialSearch(master, occurrenceOriginalStart);

        do {
            LogTimber.tag(TAG).v("findOccurrenceByIndex(%s, %d)", occurrenceOriginalStart, index);
            // Stays 0 when the bind fails or the occurrence has no original start. Then
            // occurrenceMillis > tmpMillis holds for any positive target, and the walk steps
            // forward.
            long tmpMillis = 0;
            try {
                // Fetches only the id and original start of the occurrence at this index; the long
                // index is narrowed to int here.
                Appointment tmp = Appointment.bindToOccurrence(service, master.getId(), (int)index,
                        new PropertySet(AppointmentSchema.Id, AppointmentSchema.OriginalStart));
                loop++;
                Date date = tmp.getOriginalStart();
                if (date != null) {
                    String seriesOriginalStart = DateTimeUtils.convertToEasDateTime(date.getTime());
                    LogTimber.tag(TAG).v("findOccurrenceByIndex() tmp=%s[%s]", date.toString(), seriesOriginalStart);
                    // The time used for direction is re-parsed from the formatted string, so it
                    // has the same precision as the caller's value.
                    tmpMillis = DateTimeUtils.parseDateTimeToMillis(seriesOriginalStart);
                    if (occurrenceOriginalStart.equals(seriesOriginalStart)) {
                        return tmp.getId();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Errors are classified by words in their message. A null message is treated as
                // empty, so neither known case matches and the error counts as unknown.
                String eStr = e.getMessage() == null ? "" : e.getMessage();
                // A message naming both range and index means the walk has passed the end of the
                // series, so searching further can't succeed.
                if (eStr.contains("range") && eStr.contains("index")) {
                    LogTimber.tag(TAG).w("Search range over. %d", index);
                    return null;
                } else if (eStr.contains("deleted") && eStr.contains("index")) {
                    // NOP.
                } else {
                    // UNKNOWN
                    loop++;
                }
            }

            // Ends the walk once stepping backwards has taken the index below zero.
            if (index < 0) {
                return null;
            }


            // Suppose the target is 15:00 on day 10. If the occurrence at index 3 started on day
            // 8, index becomes 4; if it started on day 12, index becomes 2.
            if (occurrenceMillis > tmpMillis) {
                index += 1;
            } else {
                index -= 1;
            }

        } while (maxLoop > loop);

        return null;
    }

    /**
     * Estimates a starting occurrence index from the time between the first occurrence and the
     * target. Patterns other than those listed keep a period of one day. Returns 1 when the first
     * occurrence can't be read.
     */
    private static long getIndexForInitialSearch(Appointment master, String occurrenceOriginalStart) {

        try {
            OccurrenceInfo info =  master.getFirstOccurrence();

            Date date = info.getOriginalStart();
            long first = date.getTime();
            long occurrence = DateTimeUtils.parseDateTimeToMillis(occurrenceOriginalStart);

            EWSRecurrencePattern pattern = EWSRecurrencePattern.parse(master.getRecurrence());
            EWSRecurrencePattern.Pattern ptn = pattern.getPattern();

            int ptnK = 1;
            // A missing interval counts as 1, the same default getProperSearchTime uses.
            int interval = pattern.getInterval() == null ? 1 : pattern.getInterval();

            if (ptn == EWSRecurrencePattern.Pattern.Daily || ptn == EWSRecurrencePattern.Pattern.DailyRegeneration) {
                ptnK = 1;
            } else if (ptn == EWSRecurrencePattern.Pattern.Weekly || ptn == EWSRecurrencePattern.Pattern.WeeklyRegeneration) {
                ptnK = 7;
            } else if (ptn == EWSRecurrencePattern.Pattern.Monthly || ptn == EWSRecurrencePattern.Pattern.MonthlyRegeneration
                    || ptn == EWSRecurrencePattern.Pattern.RelativeMonthly) {
                ptnK = 31;
            } else if (ptn == EWSRecurrencePattern.Pattern.Yearly || ptn == EWSRecurrencePattern.Pattern.YearlyRegeneration
                    || ptn == EWSRecurrencePattern.Pattern.RelativeYearly) {
                ptnK = 365;
            }

            LogTimber.tag(TAG).v("! ARG1: %d, %d = %d", occurrence, first, occurrence - first);
            LogTimber.tag(TAG).v("! ARG2: %d, %d = %d", ptnK, interval, ptnK * interval * IN_DAY);

            // Estimated index = elapsed time / (days per period * interval * IN_DAY). For example,
            // a weekly series with interval 2 and an occurrence 28 days after the first gives 28 /
            // (7 * 2) = 2. Monthly and yearly use 31 and 365 days, so the estimate only puts the
            // walk near the target, and the walk corrects it. Occurrence indexes start at 1, so
            // results below 1 are raised to 1.
            long index = (occurrence - first) / (ptnK * interval * IN_DAY);
            LogTimber.tag(TAG).v("! ARG3: %d", index);

            // A target at or before the first occurrence gives a quotient of 0 or less, and both
            // map to 1.
            if (index > 0) {
                return index;
            } else {
                return 1;
            }

        } catch (ServiceLocalException e) {
            e.printStackTrace();
            return 1;
        }
    }

    /**
     * Pages a calendar view over the window from getProperSearchTime around originalStart and
     * binds each returned appointment for its original start and iCal UID. Returns the id of the
     * first appointment whose formatted original start equals originalStart and whose UID equals
     * the master's. Returns null if the pages run out or 500 pages are read. Throws if the folder
     * can't be bound or a page can't be fetched.
     */
    public static ItemId findOccurrenceByDateRange(ExchangeService service, String folderId, Appointment master, String occurrenceOriginalStart) throws Exception {
        LogTimber.tag(TAG).v("findOccurrenceByDateRange(%s)", occurrenceOriginalStart);

        // Without a folder id, the master's own folder is searched (a shared calendar too).
        CalendarFolder calendar = CalendarFolder.bind(service, folderId != null ? new FolderId(folderId) : master.getParentFolderId(), new PropertySet());

        // These are read from the already-bound master, so they cost no requests. The iCal UID
        // check keeps appointments of other series in the same window from matching.
        boolean isAllDayEvent = master.getIsAllDayEvent();
        EWSRecurrencePattern ptn = EWSRecurrencePattern.parse(master.getRecurrence());
        String masterICalUid = master.getICalUid();

        long originalStartMillis = DateTimeUtils.parseDateTimeToMillis(occurrenceOriginalStart);
        DateTime originalStartDate = new DateTime(originalStartMillis);
        // From findOccurrence this runs only for daily or weekly series, so both ends of the
        // window are set.
        DateTime searchRange[] = getProperSearchTime(originalStartDate, ptn);

        // Each page holds at most 50 appointments and fetches only id and start, which are enough
        // to page. The properties to compare are fetched by the batch bind below.
        CalendarView calendarView = new CalendarView(searchRange[0].toDate(), searchRange[1].toDate(), 50);
        calendarView.setPropertySet(new PropertySet(AppointmentSchema.Id, AppointmentSchema.Start));

        PropertySet propertySet = new PropertySet(
                AppointmentSchema.Id,
                AppointmentSchema.Start,
                AppointmentSchema.OriginalStart,
                AppointmentSchema.ICalUid);

        boolean isMoreAvailable = true;
        // Caps the number of pages read, so paging ends even if the start date stops advancing.
        int maximumLoop = 500;

        do {
            if (maximumLoop <= 0) {
                LogTimber.tag(TAG).v("[Break] Loop: findOccurrenceByDateRange() [%s ~ %s]",
                        calendarView.getStartDate(), calendarView.getEndDate());
                break;
            }
            maximumLoop--;

            LogTimber.tag(TAG).v("Loop: findOccurrenceByDateRange() [%s ~ %s]",
                    calendarView.getStartDate(), calendarView.getEndDate());

            // Each call fetches one page from the view's current start date.
            FindItemsResults<Appointment> results = calendar.findAppointments(calendarView);

            ArrayList<Appointment> items = results.getItems();

            LogTimber.tag(TAG).v("%d item found.", results.getTotalCount());

            ArrayList<ItemId> itemIds = new ArrayList<>();
            ArrayList<Item> searchResultItems;

            // An empty page leaves itemIds empty, and batchBindToItems then returns an empty list
            // without a request.
            if (items != null && !items.isEmpty()) {
                for (Appointment app : items) {
                    itemIds.add(app.getId());
                }
            }

            // bind to items.
            try {
                // Items that fail to bind are dropped from the result. Matching below therefore
                // uses each item's own fields, not its position.
                searchResultItems = batchBindToItems(service, itemIds, propertySet, null);
            } catch (Exception e) {
                e.printStackTrace();
                LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");
                // If the whole batch request throws, each id is bound on its own and failures are
                // skipped, so one bad item doesn't stop the search.
                searchResultItems = new ArrayList<>();
                for (ItemId itemId : itemIds) {
                    try {
                        Item item = bindOneItem(service, EWSClassType.IPFAppointment, itemId, propertySet);
                        searchResultItems.add(item);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        LogTimber.tag(TAG).v("unrecoverable exception. skip.");
                    }
                }
            }

            if (searchResultItems != null) {
                for (Item item : searchResultItems) {
                    Appointment app = (Appointment) item;
                    Date date = safeOriginalStart(app);
                    if (date != null) {
                        String targetOriginalStart;
                        // For all-day series the occurrence's original start is moved to a whole
                        // day in the device's default time zone and formatted as an all-day value.
                        // The caller's string must be in that all-day format too.
                        if (isAllDayEvent) {
                            // UTC allday time.

                            // ignore time.
                            // utc -> local convert(00:00:00.000) -> millis -> utc convert -> millis
                            Date tmp = new Date(DateTimeUtils.getUtcAllDayCalendarTime(date.getTime(), TimeZone.getDefault()));
                            targetOriginalStart = DateTimeUtils.millisToEasAllDayTime(tmp.getTime());
                        } else {
                            // Timed series use the same formatter as the first, last and modified
                            // checks.
                            targetOriginalStart = DateTimeUtils.convertToEasDateTime(date.getTime());
                        }

                        LogTimber.tag(TAG).v("occurrenceOriginalStart %s, targetOriginalStart: %s, masterICalUid :%s, targetICalUid:%s", occurrenceOriginalStart, targetOriginalStart, masterICalUid, app.getICalUid());
                        if (occurrenceOriginalStart.equals(targetOriginalStart) && masterICalUid.equals(app.getICalUid())) {
                            return app.getId();
                        }
                    }
                }
            }

            // The next page starts at the start time of the last appointment on this page, and the
            // loop repeats with that narrower view.
            if (results.isMoreAvailable()) {
                isMoreAvailable = true;
                Appointment appointment = results.getItems().get(results.getItems().size() - 1);
                calendarView.setStartDate(appointment.getStart());
                LogTimber.tag(TAG).v("moreAvailable TRUE. try search more... [%s]", calendarView.getStartDate());
            } else {
                isMoreAvailable = false;
                LogTimber.tag(TAG).v("moreAvailable FALSE");
            }

        } while(isMoreAvailable);

        return null;
    }

    // returns null when the original start can't be read.
    private static Date safeOriginalStart(Appointment app) {
        try {
            return app.getOriginalStart();
        } catch (Exception e) {
            LogTimber.v("[calendar] originalStart = " + e.getMessage());
            return null;
        }
    }

    /**
     * Binds every id in one server request and returns the items that bound, in request order.
     * Failed ids are logged and, when failedIds is non-null, stored under the id's unique id with
     * their error. Null or empty ids give an empty list without a request. When any bind fails,
     * the returned list is shorter than itemIds and its positions don't line up with it.
     */
    public static ArrayList<Item> batchBindToItems(ExchangeService service, List<ItemId> itemIds, PropertySet propertySet, HashMap<String, ServiceError> failedIds) throws Exception {
        LogTimber.tag(TAG).v("batchBindToItems(%d)", itemIds == null ? 0 : itemIds.size());
        ArrayList<Item> result = new ArrayList<Item>();

        if (itemIds == null || itemIds.isEmpty()) {
            LogTimber.tag(TAG).v("itemIds is empty to batch sync.");
            return result;
        }

        // One request covers all ids. The overall result is only logged; the per-item error codes
        // below decide what is returned.
        ServiceResponseCollection<GetItemResponse> response = service.bindToItems(itemIds, propertySet);
        ServiceResult serviceResult = response.getOverallResult();
        int count = response.getCount();

        LogTimber.tag(TAG).v("requested to bind %d item(s)", count);
        LogTimber.tag(TAG).v("ServerResult: " + serviceResult);

        // Response i is paired with itemIds.get(i), which relies on the server answering in
        // request order.
        for (int i = 0; i < count; i++) {
            GetItemResponse itemResponse = response.getResponseAtIndex(i);
            ServiceError serviceError = itemResponse.getErrorCode();
            if (serviceError == ServiceError.NoError) {
                result.add(itemResponse.getItem());
                LogTimber.tag(TAG).v("succeeded to bind. [%s]", itemIds.get(i).getUniqueId());
            } else {
                LogTimber.tag(TAG).v("failed to bind. %s [%s]", serviceError, itemIds.get(i).getUniqueId());
                EWSDebugUtils.printErrorDetails("batchBindToItems", itemResponse.getErrorDetails());
                if (failedIds != null) failedIds.put(itemIds.get(i).getUniqueId(), serviceError);
            }
        }

        return result;
    }

    /**
     * Builds a [start, end] window around base that spans one full interval on each side plus a
     * margin. For weekly with interval 2 and base Wednesday 10:00, start is two weeks and a day
     * earlier (Tuesday 10:00) and end is two weeks and a day later (Thursday 10:00). The margin is
     * 1 hour for daily, 1 day for weekly, 1 week for monthly and 1 month for yearly. Any other
     * pattern leaves both entries null.
     */
    public static DateTime[] getProperSearchTime(DateTime base, EWSRecurrencePattern pattern) {

        int interval = pattern.getInterval() == null ? 1 : pattern.getInterval();
        EWSRecurrencePattern.Pattern p = pattern.getPattern();

        DateTime start = null;
        DateTime end = null;
        DateTime result[] = new DateTime[2];

        if (p == EWSRecurrencePattern.Pattern.Daily || p == EWSRecurrencePattern.Pattern.DailyRegeneration) {
            // Daily with interval 1 and base 09:00 gives the previous day at 08:00 to the next day
            // at 10:00.
            start = base; start = start.minusDays(interval); start = start.minusHours(1);
            end = base; end = end.plusDays(interval); end = end.plusHours(1);
        } else if (p == EWSRecurrencePattern.Pattern.Weekly || p == EWSRecurrencePattern.Pattern.WeeklyRegeneration) {
            start = base; start = start.minusWeeks(interval); start = start.minusDays(1);
            end = base; end = end.plusWeeks(interval); end = end.plusDays(1);
        } else if (p == EWSRecurrencePattern.Pattern.Monthly || p == EWSRecurrencePattern.Pattern.MonthlyRegeneration
                || p == EWSRecurrencePattern.Pattern.RelativeMonthly) {
            start = base; start = start.minusMonths(interval); start = start.minusWeeks(1);
            end = base; end = end.plusMonths(interval); end = end.plusWeeks(1);
        } else if (p == EWSRecurrencePattern.Pattern.Yearly || p == EWSRecurrencePattern.Pattern.YearlyRegeneration
                || p == EWSRecurrencePattern.Pattern.RelativeYearly) {
            start = base; start = start.minusYears(interval); start = start.minusMonths(1);
            end = base; end = end.plusYears(interval); end = end.plusMonths(1);
        }

        result[0] = start;
        result[1] = end;
        return result;
    }

    /**
     * Binds one item with the schema class that matches klass. Notes and any other type reach the
     * default and throw what NPDebug.shouldNotBeHere() returns. In this class it is the one-by-one
     * fallback when a batch bind throws.
     */
    public static Item bindOneItem(ExchangeService service, EWSClassType klass, ItemId itemId, PropertySet propertySet) throws Exception {

        LogTimber.tag(TAG).v("bindOneItem()");

        Item item;

        switch (klass) {
            case IPFAppointment:
                item = bindCalendarItem(service, itemId, propertySet);
                break;
            case IPFContacts:
                item = Contact.bind(service, itemId, propertySet);
                break;
            case IPFTasks:
                item = Task.bind(service, itemId, propertySet);
                break;
            case IPFEmail:
                item = EmailMessage.bind(service, itemId, propertySet);
                break;
            default:
                throw NPDebug.shouldNotBeHere();
        }

        return item;
    }

    private static Appointment bindCalendarItem(ExchangeService service, ItemId itemId, PropertySet propertySet) throws Exception {
        LogTimber.tag(TAG).v("bindCalendarItem()");
        return Appointment.bind(service, itemId, propertySet);
    }

    /**
     * Updates all items in one request and returns the ids of those the server accepted, read from
     * the local item objects. Items with errors have their unique id added to failedIds when it is
     * non-null. Null or empty items give an empty list without a request; otherwise folderId is
     * wrapped in a FolderId for the server call.
     */
    public static List<ItemId> batchUpdateItems(
            ExchangeService service,
            List<Item> items,
            String folderId,
            List<String> failedIds,
            ConflictResolutionMode conflictMode,
            MessageDisposition messageDisposition,
            SendInvitationsOrCancellationsMode sendInvitationsOrCancellationsMode) throws Exception {

        LogTimber.tag(TAG).v("batchUpdateItems(%d, %s)", items == null ? 0 : items.size(), sendInvitationsOrCancellationsMode);

        if (items == null || items.isEmpty()) {
            return Lists.newArrayList();
        }

        ServiceResponseCollection<UpdateItemResponse> responses = service.updateItems(items,
                new FolderId(folderId), conflictMode,
                messageDisposition, sendInvitationsOrCancellationsMode);

        ServiceResult serviceResult = responses.getOverallResult();
        int count = responses.getCount();

        LogTimber.tag(TAG).v("requested to update %d item(s)", count);
        LogTimber.tag(TAG).v("ServerResult: " + serviceResult);

        List<ItemId> successItemIds = Lists.newArrayList();

        for (int i = 0; i < count; i++) {
            ServiceResponse response = responses.getResponseAtIndex(i);
            ServiceError serviceError = response.getErrorCode();

            // Response i is paired with items.get(i), which relies on the server answering in
            // request order.
            if (serviceError == ServiceError.NoError) {
                ItemId id = items.get(i).getId();
                successItemIds.add(id);
                LogTimber.tag(TAG).v("succeeded to update. [%s]", id.getUniqueId());
            } else {
                String failedId = items.get(i).getId().getUniqueId();
                if (failedIds != null) failedIds.add(failedId);
                LogTimber.tag(TAG).v("failed to update. %s [%s]", serviceError, failedId);
                EWSDebugUtils.printErrorDetails("batchUpdateItems", response.getErrorDetails());
            }
        }

        return successItemIds;
    }

    /**
     * Saves changes to one already-bound item and returns its id. Appointments resolve conflicts
     * automatically and send invitations or cancellations according to the given mode. Contacts,
     * tasks, emails and notes overwrite the server copy. Notes are handled as EmailMessage, so a
     * note item must be that type or the cast throws.
     */
    public static ItemId updateOneItem(EWSClassType klass, Item item, SendInvitationsOrCancellationsMode sendInvitationsOrCancellationsMode) throws Exception {

        LogTimber.tag(TAG).v("updateOneItem()");

        switch (klass) {
            case IPFAppointment:
                Appointment app = (Appointment) item;
                app.update(ConflictResolutionMode.AutoResolve, sendInvitationsOrCancellationsMode);
                return app.getId();
            case IPFContacts:
                Contact contact = (Contact) item;
                contact.update(ConflictResolutionMode.AlwaysOverwrite);
                return contact.getId();
            case IPFTasks:
                Task task = (Task) item;
                task.update(ConflictResolutionMode.AlwaysOverwrite);
                return task.getId();
            case IPFEmail:
            case IPFNotes:
                EmailMessage message = (EmailMessage) item;
                message.update(ConflictResolutionMode.AlwaysOverwrite);
                return message.getId();
            default:
                throw NPDebug.shouldNotBeHere();
        }
    }

    /**
     * Deletes the ids in one request with the given delete and cancellation modes, with affected
     * task occurrences set to all occurrences. Failures other than ErrorItemNotFound are added to
     * failedIds, so callers must pass a non-null list. Null or empty ids return without a request.
     */
    public static void batchDeleteItems(ExchangeService service, List<ItemId> itemIds,
                                        ArrayList<String> failedIds, DeleteMode deleteMode, SendCancellationsMode mode) throws Exception {
        // delete.
        LogTimber.tag(TAG).v("batchDeleteItems(%d)", itemIds == null ? 0 : itemIds.size());
        if (itemIds == null || itemIds.isEmpty()) {
            return;
        }

        ServiceResponseCollection<ServiceResponse> responses = service.deleteItems(
                itemIds, deleteMode, mode, AffectedTaskOccurrence.AllOccurrences, false);

        int count = responses.getCount();
        ServiceResult serviceResult = responses.getOverallResult();

        LogTimber.tag(TAG).v("requested to delete %d item(s)", count);
        LogTimber.tag(TAG).v("ServerResult: " + serviceResult);

        for (int i = 0; i < count; i++) {
            ServiceResponse response = responses.getResponseAtIndex(i);
            ServiceError serviceError = response.getErrorCode();
            if (serviceError == ServiceError.NoError) {
                LogTimber.tag(TAG).v("succeeded to delete. [%s]", itemIds.get(i).getUniqueId());
            } else {
                String failedId = itemIds.get(i).getUniqueId();
                // ErrorItemNotFound means the item no longer exists, which is what a delete aims
                // for, so it is logged but not reported as failed.
                if (serviceError == ServiceError.ErrorItemNotFound) {
                    LogTimber.tag(TAG).v("item not found. ignorable error");
                } else {
                    failedIds.add(failedId);
                }
                LogTimber.tag(TAG).v("failed to delete. %s [%s]", serviceError, failedId);
                EWSDebugUtils.printErrorDetails("batchDeleteItems", response.getErrorDetails());
            }
        }
    }

    /**
     * Binds the item with only its id, which is enough to call delete on it, then deletes it.
     * Appointments also pass the cancellation mode, and notes are bound as EmailMessage. Any other
     * class type throws.
     */
    public static void deleteOneItem(ExchangeService service, EWSClassType klass, ItemId itemId, DeleteMode deleteMode, SendCancellationsMode mode) throws Exception {
        LogTimber.tag(TAG).v("deleteOneItem()");

        if (EWSClassType.IPFAppointment == klass) {
            Appointment app = Appointment.bind(service, itemId, PropertySet.IdOnly);
            app.delete(deleteMode, mode);

        } else if (EWSClassType.IPFContacts == klass) {
            Contact item = Contact.bind(service, itemId, PropertySet.IdOnly);
            item.delete(deleteMode);

        } else if (EWSClassType.IPFTasks == klass) {
            Task item = Task.bind(service, itemId, PropertySet.IdOnly);
            item.delete(deleteMode);

        } else if (EWSClassType.IPFEmail == klass) {
            EmailMessage item = EmailMessage.bind(service, itemId, PropertySet.IdOnly);
            item.delete(deleteMode);
        } else if (EWSClassType.IPFNotes == klass) {
            EmailMessage item = EmailMessage.bind(service, itemId, PropertySet.IdOnly);
            item.delete(deleteMode);
        } else {
            throw new Exception("not yet supported");
        }
    }

    /**
     * create simply items
     * @param service exchange service.
     * @param classType item class
     * @param folderId targetFolderId
     * @param items new item list.
     * @param sendInvitationsMode invitation mode for calendar items.
     */
    public static void batchCreateItems(ExchangeService service, EWSClassType classType, String folderId, Map<String, Item> items, SendInvitationsMode sendInvitationsMode) throws Exception {
        LogTimber.tag(TAG).v("batchCreateItems(%d, %s)", items == null ? 0 : items.size(), sendInvitationsMode);
        if (items == null || items.isEmpty()) {
            LogTimber.tag(TAG).v("none item to add upsync.0.");
            return;
        }

        ArrayList<Item> itemValues = new ArrayList<>();
        ArrayList<String> itemKeys = new ArrayList<>();

        for (Map.Entry<String, Item> entry : items.entrySet()) {
            itemKeys.add(entry.getKey());
            itemValues.add(entry.getValue());
        }

        ArrayList<Integer> failedIndexes = new ArrayList<>();

        // Notes and emails are created with SaveOnly; every other class type is created with
        // SendAndSaveCopy.
        MessageDisposition disposition = MessageDisposition.SendAndSaveCopy;
        if (classType == EWSClassType.IPFNotes || classType == EWSClassType.IPFEmail) {
            disposition = MessageDisposition.SaveOnly;
        }

        ServiceResponseCollection<ServiceResponse> serviceResponses =
                service.createItems(itemValues, new FolderId(folderId), disposition, sendInvitationsMode);

        ServiceResult serviceResult = serviceResponses.getOverallResult();
        int count = serviceResponses.getCount();

        LogTimber.tag(TAG).v("requested to create %d item(s)", count);
        LogTimber.tag(TAG).v("ServerResult: " + serviceResult);

        // The method returns normally even when some items fail; it throws only if createItems
        // itself throws.
        for (int idx = 0; idx < count; idx++) {
            ServiceResponse serviceResponse = serviceResponses.getResponseAtIndex(idx);
            ServiceError errorCode = serviceResponse.getErrorCode();
            LogTimber.tag(TAG).v("item[%d] upsync result: %s", idx, errorCode);

            if (errorCode != ServiceError.NoError) {
                failedIndexes.add(idx);
                EWSDebugUtils.printErrorDetails("batchCreateItems", serviceResponse.getErrorDetails());
            }
        }
    }

    /**
     * create and save simple item.
     */
    public static void saveOneItem(Item item, String folderId, SendInvitationsMode mode) throws Exception {
        LogTimber.tag(TAG).v("saveOneItem()");
        // type of Item
        // - appointment
        // - email
        // - task
        // - contact
        // - contact group
        if (item instanceof Appointment) {
            // Appointments go through saveCalendarItem so the invitation mode applies; the other
            // types are saved without it.
            saveCalendarItem(item, folderId, mode);
        } else if (item instanceof EmailMessage) {
            EmailMessage newItem = (EmailMessage) item;
            newItem.save(new FolderId(folderId));
        } else if (item instanceof Task) {
            Task newItem = (Task) item;
            newItem.save(new FolderId(folderId));
        } else if (item instanceof Contact) {
            Contact newItem = (Contact) item;
            newItem.save(new FolderId(folderId));
        } else if (item instanceof ContactGroup) {
            ContactGroup newItem = (ContactGroup) item;
            newItem.save(new FolderId(folderId));
        }  else {
            // Any Item that matches none of the instanceof checks above, tested in order, is
            // rejected here.
            throw new Exception("not yet supported");
        }
    }

    /**
     * Saves a new appointment into folderId and sends invitations according to mode. The item must
     * be an Appointment or the cast throws.
     */
    public static void saveCalendarItem(Item item, String folderId, SendInvitationsMode mode) throws Exception {
        Appointment app = (Appointment) item;
        app.save(new FolderId(folderId), mode);
    }
}
