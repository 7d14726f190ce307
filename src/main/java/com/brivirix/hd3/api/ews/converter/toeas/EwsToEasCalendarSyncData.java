/*
 * Turns EWS appointment results into the EAS Calendar sync element. Most command and response
 * getters pass straight to an EwsToEasDelegate, which calls back createApplicationDataFrom for
 * each item. Response adds and updates are then merged with the up-sync successes through
 * withStoredData. An availability result instead yields reduced Add commands built here. For each
 * item the code reads properties through safe, maps EWS enums to EAS codes, flattens bodies to
 * plain text, gathers deleted and modified occurrences as exceptions, and encodes the time zone as
 * a base64 TIME_ZONE_INFORMATION block.
 */
package com.brivirix.hd3.api.ews.converter.toeas;

import android.util.Base64;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar;
import com.brivirix.hd3.api.ews.EWSTimeZoneUtils;
import com.brivirix.hd3.api.ews.model.EWSRecurrence;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.IEWSTaskSyncCalendarResult;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.HtmlToTextConverter;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.zone.ZoneOffsetTransitionRule;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.service.calendar.AppointmentType;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.DeletedOccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.DeletedOccurrenceInfoCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.time.TimeZoneDefinition;

import static com.brivirix.hd3.api.ews.converter.toeas.EwsToEasEmailSyncData.booleanOf;
import static com.brivirix.hd3.api.ews.converter.toeas.EwsToEasEmailSyncData.safe;

/**
 * Converts EWS appointments into EAS Calendar-class sync data. Up- and down-sync results go through
 * the delegate; the free/busy blocks of an availability result become Add commands. Times use the
 * compact EAS form; all-day times are the UTC midnight of the local date (as the reverse converter
 * reads them).
 */
public class EwsToEasCalendarSyncData extends AbstractEasSyncData implements IEwsToEasSyncData, EwsToEasDelegate.ItemFactory {
    private static final String TAG = "EwsToEasCalendarSyncData";
    /**
     * Serves every getter except the availability branch of getCommandAdds; it is created once, in
     * the constructor.
     */
    private final EwsToEasDelegate mDelegate;

    /**
     * mailbox carries the folder's facts (shared, free/busy only, access level); the server already
     * limits what such a folder returns, so the conversion itself does not depend on it.
     */
    public EwsToEasCalendarSyncData(final MailboxEntity mailbox,
                                    final EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult,
                                    final DownSyncFolderItemsResult downSyncResult,
                                    final EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult,
                                    final EASVersion easVersion) {
        // The superclass keeps these results; the getters below read them back as upSyncResult,
        // downSyncResult and availabilityItemsResult.
        super(upSyncResult, downSyncResult, availabilityItemsResult, easVersion);
        // Passing this as the item factory lets the delegate call createApplicationDataFrom for
        // each item it converts.
        mDelegate = new EwsToEasDelegate(ClassElement.CALENDAR, TAG, this, upSyncResult, downSyncResult);
    }

    @Override
    public ClassElement getSyncClass() {
        return mDelegate.getSyncClass();
    }

    /** Free/busy blocks of an availability result, otherwise the delegate's adds. */
    @Override
    public AddElement[] getCommandAdds() {
        // Any non-null availability result replaces the delegate's adds entirely, even one with no
        // items, which then gives null.
        if (availabilityItemsResult == null) {
            return mDelegate.getCommandAdds();
        }
        List<Item> items = availabilityItemsResult.getSyncSucceedItems();
        if (items == null || items.isEmpty()) {
            return null;
        }
        List<AddElement> result = Lists.newArrayList();
        for (Item item : items) {
            // Every succeeded item of an availability result is treated as an Appointment.
            Appointment app = (Appointment) item;
            ItemId id = safe(app::getId);
            // Items without an id are skipped, since the ServerId is built from the id's unique
            // id.
            if (id == null) {
                continue;
            }
            String location = safe(app::getLocation);
            // Free/busy adds carry only start, end, subject, location and busy status. The all-day
            // flag and the meeting status are fixed at "0", times are never converted as all-day,
            // and no time zone, organizer, attendees, recurrence or body is set.
            ApplicationDataElement.CalendarProperties calendar = ApplicationDataElement.CalendarProperties.createInstance(
                    null, "0", null, toEasTime(safe(app::getStart), false), toEasTime(safe(app::getEnd), false),
                    safe(app::getSubject), null, null, null,
                    location == null ? null : AirSyncBase.LocationElement.createInstance(location), null,
                    busyStatusOf(safe(app::getLegacyFreeBusyStatus)), null, "0", null, null, null, null, null, null);
            // Each block becomes an Add keyed by the item's unique id, with only calendar
            // properties in its application data.
            result.add(AddElement.createInstance(true, ClassElement.CALENDAR.value(), new ServerId(id.getUniqueId()),
                    null, ApplicationDataElement.createInstance(calendar, null, null, null), false, null));
        }
        // An empty result, for example when every item lacks an id, gives null rather than an
        // empty array.
        return result.isEmpty() ? null : result.toArray(new AddElement[0]);
    }

    @Override
    public DeleteElement[] getCommandDeletes() {
        return mDelegate.getCommandDeletes();
    }

    @Override
    public SoftDeleteElement[] getCommandSoftDeletes() {
        return mDelegate.getCommandSoftDeletes();
    }

    @Override
    public ChangeElement[] getCommandChanges() {
        return mDelegate.getCommandChanges();
    }

    @Override
    public AddElement[] getResponseAdds() {
        // The delegate's response adds are merged with the up-sync add successes; without an
        // up-sync result, null is passed instead.
        return EwsToEasEmailSyncData.withStoredData(mDelegate.getResponseAdds(),
                upSyncResult == null ? null : upSyncResult.getAddSuccess());
    }

    @Override
    public DeleteElement[] getResponseDeletes() {
        return mDelegate.getResponseDeletes();
    }

    @Override
    public SoftDeleteElement[] getResponseSoftDeletes() {
        return mDelegate.getResponseSoftDeletes();
    }

    @Override
    public ChangeElement[] getResponseUpdates() {
        // Same merging as for adds, using the up-sync update successes.
        return EwsToEasEmailSyncData.withStoredData(mDelegate.getResponseUpdates(),
                upSyncResult == null ? null : upSyncResult.getUpdateSuccess());
    }

    @Override
    public SyncElement build() throws IOException {
        return getSyncElement();
    }

    @Override
    public ApplicationDataElement createApplicationDataFrom(Item item) throws Exception {
        // Anything other than an Appointment gives null application data.
        if (!(item instanceof Appointment)) {
            return null;
        }
        Appointment app = (Appointment) item;
        // An IsAllDayEvent that is null or not loaded counts as false; allDay then decides how
        // start, end and deleted-occurrence times are converted.
        boolean allDay = Boolean.TRUE.equals(safe(app::getIsAllDayEvent));
        // Organizer name and address both come from this one read; a missing organizer leaves both
        // null.
        EmailAddress organizer = safe(app::getOrganizer);
        String location = safe(app::getLocation);
        // Read once and used only for the response type; for example Accept gives "3", and a null
        // type leaves the field out.
        MeetingResponseType myResponse = safe(app::getMyResponseType);

        // The stamp time is never treated as all-day, while start and end follow allDay.
        // Recurrence is built inside safe, so a failure there leaves the recurrence out.
        ApplicationDataElement.CalendarProperties calendar = ApplicationDataElement.CalendarProperties.createInstance(
                createEasTimeZoneFrom(safe(app::getTimeZone), safe(app::getStartTimeZone), safe(app::getEndTimeZone)),
                allDay ? "1" : "0",
                toEasTime(safe(app::getICalDateTimeStamp), false),
                toEasTime(safe(app::getStart), allDay),
                toEasTime(safe(app::getEnd), allDay),
                safe(app::getSubject),
                safe(app::getICalUid),
                organizer == null ? null : organizer.getName(),
                organizer == null ? null : organizer.getAddress(),
                location == null ? null : AirSyncBase.LocationElement.createInstance(location),
                sensitivityOf(safe(app::getSensitivity)),
                busyStatusOf(safe(app::getLegacyFreeBusyStatus)),
                reminderOf(app),
                meetingStatusOf(app),
                booleanOf(safe(app::getIsResponseRequested)),
                myResponse == null ? null : String.valueOf(responseOf(myResponse)),
                createAttendeesFrom(app),
                createCategoriesFrom(app),
                safe(() -> new EWSRecurrence().createRecurrenceElementFrom(app)),
                createExceptionsFrom(app, allDay));

        // body[0] is the text and body[1] its EAS type, which is always plain text.
        String[] body = bodyOf(app);
        return ApplicationDataElement.createInstance(calendar, body[0], body[1],
                EwsToEasEmailSyncData.createAttachmentsFrom(app));
    }

    /**
     * The series' deleted occurrences and, from a calendar down-sync, its modified occurrences;
     * null when there is none.
     */
    private Calendar.ExceptionsElement createExceptionsFrom(Appointment app, boolean allDay) {
        List<Calendar.ExceptionElement> result = Lists.newArrayList();
        DeletedOccurrenceInfoCollection deleted = safe(app::getDeletedOccurrences);
        if (deleted != null) {
            for (DeletedOccurrenceInfo info : deleted) {
                // A deleted occurrence becomes an exception with Deleted "1" and only its original
                // start, converted with the series' all-day flag.
                result.add(Calendar.ExceptionElement.createInstance("1", toEasTime(info.getOriginalStart(), allDay),
                        null, null, null, null, null, null, null, null, null, null, null, null));
            }
        }

        // The master's unique id is the key into the modified-occurrence map, so a series without
        // an id adds no modified occurrences.
        ItemId masterId = safe(app::getId);
        // Modified occurrences come only from a calendar down-sync result.
        if (downSyncResult instanceof IEWSTaskSyncCalendarResult && masterId != null) {
            IEWSTaskSyncCalendarResult calendarResult = (IEWSTaskSyncCalendarResult) downSyncResult;
            Map<String, List<String>> map = calendarResult.getModifiedOccurrenceMap();
            // The map goes from a master's unique id to the unique ids of its modified
            // occurrences; a master with no entry adds nothing.
            List<String> occurrenceIds = map == null ? null : map.get(masterId.getUniqueId());
            List<Item> occurrences = calendarResult.getModifiedOccurrenceItems();
            if (occurrenceIds != null && occurrences != null) {
                for (Item item : occurrences) {
                    ItemId id = safe(item::getId);
                    // Scans all modified occurrence items and keeps those whose id is listed for
                    // this master. For example, listed ids [a, c] with items a, b, c give
                    // exceptions for a and c.
                    if (item instanceof Appointment && id != null && occurrenceIds.contains(id.getUniqueId())) {
                        result.add(createExceptionFrom((Appointment) item, allDay));
                    }
                }
            }
        }
        // Deleted occurrences come first, then modified ones; with neither, the result is null.
        return result.isEmpty() ? null : Calendar.ExceptionsElement.createInstance(result.toArray(new Calendar.ExceptionElement[0]));
    }

    private Calendar.ExceptionElement createExceptionFrom(Appointment occurrence, boolean seriesAllDay) {
        // The occurrence's own all-day flag drives its start and end, while its original start
        // uses the series flag, as deleted occurrences do.
        boolean allDay = Boolean.TRUE.equals(safe(occurrence::getIsAllDayEvent));
        String location = safe(occurrence::getLocation);
        String[] body = bodyOf(occurrence);
        // Deleted is null for a modified occurrence. BodyElement takes the type first and the text
        // second, the reverse of bodyOf's {text, type} order.
        return Calendar.ExceptionElement.createInstance(null,
                toEasTime(safe(occurrence::getOriginalStart), seriesAllDay),
                safe(occurrence::getSubject),
                toEasTime(safe(occurrence::getStart), allDay),
                toEasTime(safe(occurrence::getEnd), allDay),
                location == null ? null : AirSyncBase.LocationElement.createInstance(location),
                allDay ? "1" : "0",
                busyStatusOf(safe(occurrence::getLegacyFreeBusyStatus)),
                reminderOf(occurrence),
                sensitivityOf(safe(occurrence::getSensitivity)),
                meetingStatusOf(occurrence),
                createAttendeesFrom(occurrence),
                createCategoriesFrom(occurrence),
                AirSyncBase.BodyElement.createInstance(body[1], body[0]));
    }

    /** {body, type}: HTML is flattened to text, as in the other PIM classes. */
    private static String[] bodyOf(Item item) {
        MessageBody body = safe(item::getBody);
        // A missing body, or a failed string read, gives the empty string.
        String text = body == null ? null : safe(() -> MessageBody.getStringFromMessageBody(body));
        if (text == null) {
            text = "";
        }
        // Only an HTML body is converted; a text body passes through as read.
        if (body != null && body.getBodyType() == BodyType.HTML) {
            text = HtmlToTextConverter.convertHtmlToPlainText(text);
        }
        return new String[]{text, AirSyncBase.TypeElement.PLAIN_TEXT.value()};
    }

    static String reminderOf(Item app) {
        // Only a reminder that is set and loaded yields its minutes, so 15 gives "15"; anything
        // else gives null.
        if (!Boolean.TRUE.equals(safe(app::getIsReminderSet))) {
            return null;
        }
        Integer minutes = safe(app::getReminderMinutesBeforeStart);
        return minutes == null ? null : String.valueOf(minutes);
    }

    /** 0 appointment, 1 meeting organized by the user, 3 meeting received; +4 when cancelled. */
    private static String meetingStatusOf(Appointment app) {
        // An appointment that is not a meeting, or whose IsMeeting was not loaded, gives "0".
        if (!Boolean.TRUE.equals(safe(app::getIsMeeting))) {
            return "0";
        }
        // For example, a received meeting that was cancelled gives 3 + 4 = 7, and a cancelled
        // meeting organized by the user gives 5.
        int status = safe(app::getMyResponseType) == MeetingResponseType.Organizer ? 1 : 3;
        if (Boolean.TRUE.equals(safe(app::getIsCancelled))) {
            status += 4;
        }
        return String.valueOf(status);
    }

    /** EAS response: 0 none, 1 organizer, 2 tentative, 3 accepted, 4 declined, 5 not responded. */
    private static int responseOf(MeetingResponseType type) {
        // Callers pass a non-null type; Unknown and any other value fall to 0.
        switch (type) {
            case Organizer:
                return 1;
            case Tentative:
                return 2;
            case Accept:
                return 3;
            case Decline:
                return 4;
            case NoResponseReceived:
                return 5;
            default:
                return 0;
        }
    }

    /** Attendee type 1 required, 2 optional, 3 resource; null when there is none. */
    private static Calendar.AttendeesElement createAttendeesFrom(Appointment app) {
        List<Calendar.AttendeeElement> result = Lists.newArrayList();
        // Attendees are added in the order required, optional, then resources.
        addAttendees(result, safe(app::getRequiredAttendees), "1");
        addAttendees(result, safe(app::getOptionalAttendees), "2");
        addAttendees(result, safe(app::getResources), "3");
        return result.isEmpty() ? null : Calendar.AttendeesElement.createInstance(result.toArray(new Calendar.AttendeeElement[0]));
    }

    private static void addAttendees(List<Calendar.AttendeeElement> result, AttendeeCollection attendees, String type) {
        if (attendees == null) {
            return;
        }
        for (Attendee attendee : attendees) {
            MeetingResponseType response = attendee.getResponseType();
            // the organizer's own state is no attendee status
            int status = response == null || response == MeetingResponseType.Organizer ? 0 : responseOf(response);
            // The status is written as text, for example Accept gives "3". The type is the fixed
            // code of the collection the attendee came from.
            result.add(Calendar.AttendeeElement.createInstance(attendee.getAddress(), attendee.getName(),
                    String.valueOf(status), type));
        }
    }

    private static Calendar.CategoriesElement createCategoriesFrom(Item item) {
        List<Calendar.CategoryElement> result = Lists.newArrayList();
        // Missing or empty categories give null; otherwise they keep their EWS order.
        StringList values = safe(item::getCategories);
        if (values != null) {
            for (String value : values) {
                result.add(Calendar.CategoryElement.createInstance(value));
            }
        }
        return result.isEmpty() ? null : Calendar.CategoriesElement.createInstance(result.toArray(new Calendar.CategoryElement[0]));
    }

    static String sensitivityOf(Sensitivity sensitivity) {
        // Uses the enum's declaration order as the EAS code, so the first constant gives "0".
        return sensitivity == null ? null : String.valueOf(sensitivity.ordinal());
    }

    /** EAS busy status: Free 0, Tentative 1, Busy 2, OOF 3, WorkingElsewhere 4; NoData gives null. */
    static String busyStatusOf(LegacyFreeBusyStatus status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case Free:
                return "0";
            case Tentative:
                return "1";
            case Busy:
                return "2";
            case OOF:
                return "3";
            case WorkingElsewhere:
                return "4";
            default:
                return null;
        }
    }

    /** EAS InstanceType: 0 single, 1 master, 2 occurrence, 3 exception. */
    static String instanceTypeOf(AppointmentType type) {
        // Null gives null, unlike an unlisted type, which gives "0".
        if (type == null) {
            return null;
        }
        switch (type) {
            case RecurringMaster:
                return "1";
            case Occurrence:
                return "2";
            case Exception:
                return "3";
            default:
                return "0";
        }
    }

    /** Compact EAS time; an all-day time is the UTC midnight of its local date. */
    static String toEasTime(Date date, boolean allDay) {
        if (date == null) {
            return null;
        }
        if (allDay) {
            // The local date is found in the device's default zone, so the result depends on
            // TimeZone.getDefault().
            return DateTimeUtils.millisToEasAllDayTime(
                    DateTimeUtils.getUtcAllDayCalendarTime(date.getTime(), TimeZone.getDefault()));
        }
        return DateTimeUtils.convertToEasDateTime(date.getTime());
    }

    /** The EAS time zone of an item, from its EWS time zone name and start/end zone definitions. */
    static String createEasTimeZoneFrom(String itemTimeZone, TimeZoneDefinition start, TimeZoneDefinition end) {
        // The item's zone name and the ids of both zone definitions go to getProperTimeZoneId,
        // which chooses the id.
        String id = EWSTimeZoneUtils.getProperTimeZoneId(itemTimeZone,
                start == null ? null : start.getId(), end == null ? null : end.getId());
        // An id that Java does not know makes TimeZone.getTimeZone return GMT, whose block is then
        // encoded.
        return toEasTimeZone(TimeZone.getTimeZone(id));
    }

    /**
     * The EAS Timezone value: base64 of the 172-byte TIME_ZONE_INFORMATION (bias, standard name and
     * date, standard bias, daylight name and date, daylight bias; little endian, minutes west of UTC).
     */
    static String toEasTimeZone(TimeZone tz) {
        // The size is 172 = 4 bias + (64 name + 16 date + 4 bias) × 2. Every byte that is not
        // written stays zero.
        ByteBuffer buffer = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN);
        ZoneOffsetTransitionRule toStandard = null;
        ZoneOffsetTransitionRule toDaylight = null;
        // Sorts the zone's yearly rules by direction. A rule whose offset after exceeds the
        // standard offset starts daylight time; any other returns to standard. When several match,
        // the last one wins.
        for (ZoneOffsetTransitionRule rule : tz.toZoneId().getRules().getTransitionRules()) {
            if (rule.getOffsetAfter().getTotalSeconds() > rule.getStandardOffset().getTotalSeconds()) {
                toDaylight = rule;
            } else {
                toStandard = rule;
            }
        }
        // Transitions and daylight bias are filled only when both rules exist. A zone without
        // yearly rules, such as a fixed-offset zone, gets zero dates and a zero daylight bias.
        boolean dst = toStandard != null && toDaylight != null;

        // Bias counts minutes west, so UTC+9 (raw offset 32,400,000 ms) gives -540.
        buffer.putInt(-tz.getRawOffset() / 60000);
        // Names are taken in US English, so they do not change with the device locale.
        putName(buffer, tz.getDisplayName(false, TimeZone.LONG, Locale.US));
        putTransition(buffer, dst ? toStandard : null);
        // Standard bias is always 0, because the whole standard offset is already in Bias.
        buffer.putInt(0);
        putName(buffer, tz.getDisplayName(true, TimeZone.LONG, Locale.US));
        putTransition(buffer, dst ? toDaylight : null);
        // Daylight bias is minus the daylight saving in minutes, so a saving of 3600 s gives -60.
        buffer.putInt(dst ? -(toDaylight.getOffsetAfter().getTotalSeconds()
                - toDaylight.getStandardOffset().getTotalSeconds()) / 60 : 0);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    /** 32 UTF-16 units, zero padded. */
    private static void putName(ByteBuffer buffer, String name) {
        int start = buffer.position();
        // UTF-16LE writes no byte-order mark, so each unit takes exactly 2 bytes.
        byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
        // At most 62 bytes (31 units) are copied, leaving at least one zero unit at the end; a
        // longer name is cut.
        buffer.put(bytes, 0, Math.min(bytes.length, 62));
        // The position always advances exactly 64 bytes, so the following fields keep fixed
        // offsets; skipped bytes are still zero from allocate.
        buffer.position(start + 64);
    }

    /**
     * SYSTEMTIME of a yearly rule: month, weekday, week of month (5 = last, also for "Sun>=25" in a
     * 31-day month), local time before it.
     */
    private static void putTransition(ByteBuffer buffer, ZoneOffsetTransitionRule rule) {
        if (rule == null) {
            // With no rule, the 16-byte SYSTEMTIME is left all zero.
            buffer.position(buffer.position() + 16);
            return;
        }
        // This is the rule's time of day, plus one day when it means midnight at the end of the
        // day, so 24:00 gives 86400.
        int seconds = rule.getLocalTime().toSecondOfDay() + (rule.isMidnightEndOfDay() ? 86400 : 0);
        // Converts to the local wall time in force before the transition. A UTC time adds the
        // offset before; a standard time adds the daylight saving in force before; a wall time is
        // kept. For example, a 01:00 UTC rule with +1 h before gives 7200 s, which is 02:00.
        switch (rule.getTimeDefinition()) {
            case UTC:
                seconds += rule.getOffsetBefore().getTotalSeconds();
                break;
            case STANDARD:
                seconds += rule.getOffsetBefore().getTotalSeconds() - rule.getStandardOffset().getTotalSeconds();
                break;
            default:
                break;
        }
        // floorMod wraps the value into 0..86399, so -3600 becomes 82800 (23:00).
        seconds = Math.floorMod(seconds, 86400);
        int day = rule.getDayOfMonthIndicator();
        // The year is written as 0 for a yearly rule.
        buffer.putShort((short) 0);
        buffer.putShort((short) rule.getMonth().getValue());
        // java.time numbers Monday 1 to Sunday 7, and % 7 maps Sunday to 0 as SYSTEMTIME counts; a
        // rule without a weekday gives 0.
        buffer.putShort((short) (rule.getDayOfWeek() == null ? 0 : rule.getDayOfWeek().getValue() % 7));
        // A negative indicator (counted from the month's end), or one whose week reaches the
        // month's last seven days, gives 5. Otherwise the week is (day - 1) / 7 + 1. For example,
        // Sun>=8 gives 2, and Sun>=25 in 31-day March gives 5 because 25 + 6 = 31.
        buffer.putShort((short) (day < 0 || day + 6 >= rule.getMonth().maxLength() ? 5 : (day - 1) / 7 + 1));
        // Hours, minutes and seconds are split from the wrapped seconds, so 7200 gives 2, 0, 0.
        buffer.putShort((short) (seconds / 3600));
        buffer.putShort((short) (seconds / 60 % 60));
        buffer.putShort((short) (seconds % 60));
        // The milliseconds field stays 0.
        buffer.putShort((short) 0);
    }
}
