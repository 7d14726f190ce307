/*
 * Writes Exchange Web Services calendar objects (appointments, folders, folder permissions,
 * free/busy items, recurrences, occurrences and attachments) to the verbose log through LogTimber,
 * one field per line under fixed tags. printAppointment is the main dump: it logs scalar fields
 * itself and hands nested values to the private helpers, which add tab levels so nested data reads
 * as a tree. The small getter wrappers at the top turn any exception from an Appointment getter
 * into null, so a single unreadable field logs "null" instead of ending the dump. The class keeps
 * no state, so calls can be made in any order. printErrorDetails and toShortString are separate
 * helpers for logging error maps and for logging a value by length and digest without its text.
 */
package com.brivirix.hd3.api.ews.utils;

import android.org.apache.commons.codec.digest.DigestUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeek;
import microsoft.exchange.webservices.data.core.enumeration.property.time.DayOfTheWeekIndex;
import microsoft.exchange.webservices.data.core.enumeration.property.time.Month;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.DeletedOccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.DeletedOccurrenceInfoCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderPermission;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfo;
import microsoft.exchange.webservices.data.property.complex.OccurrenceInfoCollection;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.UserId;
import microsoft.exchange.webservices.data.property.complex.recurrence.DayOfTheWeekCollection;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

/**
 * Static helpers only; nothing here keeps a field, so no instance is ever needed.
 */
public class EWSDebugUtils {

    /**
     * Returns the getter's value, or null if the getter throws for any reason, so a caller can't
     * tell a null property from a failed read.
     */
    public static Date getOriginalStart(Appointment appointment) {
        try {
            // printAppointment calls this wrapper rather than the getter because its fields share
            // one try, and a throw there would cut off every field that follows.
            return appointment.getOriginalStart();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same pattern as getOriginalStart: the boxed Integer lets a failed read come back as null
     * rather than as a fake count such as 0.
     */
    public static Integer getConflictingMeetingCount(Appointment appointment) {
        try {
            return appointment.getConflictingMeetingCount();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null means the getter threw; any other value is passed through unchanged.
     */
    public static Integer getAdjacentMeetingCount(Appointment appointment) {
        try {
            return appointment.getAdjacentMeetingCount();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Used by printAppointment so that a failing reply-time read logs "AppointmentReplyTime: null"
     * and the dump goes on.
     */
    public static Date getAppointmentReplyTime(Appointment appointment) {
        try {
            return appointment.getAppointmentReplyTime();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Failure returns null, which string concatenation prints as "null".
     */
    public static Integer getAppointmentSequenceNumber(Appointment appointment) {
        try {
            return appointment.getAppointmentSequenceNumber();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the state as the getter gives it, boxed, or null if reading it threw.
     */
    public static Integer getAppointmentState(Appointment appointment) {
        try {
            return appointment.getAppointmentState();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null on any exception, in the same way as the other wrappers.
     */
    public static Integer getConferenceType(Appointment appointment) {
        try {
            return appointment.getConferenceType();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Boxed Boolean, so a failure shows as null instead of a default false that could be mistaken
     * for a real answer.
     */
    public static Boolean getAllowNewTimeProposal(Appointment appointment) {
        try {
            return appointment.getAllowNewTimeProposal();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when the getter throws, otherwise the getter's own value.
     */
    public static Boolean getIsOnlineMeeting(Appointment appointment) {
        try {
            return appointment.getIsOnlineMeeting();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All six lines share one try, so a ServiceLocalException from any getter skips the remaining
     * lines, closing separator included. Only that exception type is caught, so a null folder
     * raises NullPointerException to the caller.
     */
    public static void printFolder(Folder folder) {
        try {
            LogTimber.tag("CalendarFolder").v("======== ======== ======== ======== ======== ======== ======== ======== ");
            LogTimber.tag("CalendarFolder").v("ClassName: " + folder.getFolderClass());
            LogTimber.tag("CalendarFolder").v("DisplayName: " + folder.getDisplayName());
            LogTimber.tag("CalendarFolder").v("ParentFolderId: " + folder.getParentFolderId());
            LogTimber.tag("CalendarFolder").v("FolderId: " + folder.getId());
            LogTimber.tag("CalendarFolder").v("TotalCount: " + folder.getTotalCount());
            LogTimber.tag("CalendarFolder").v("======== ======== ======== ======== ======== ======== ======== ======== ");
        } catch (ServiceLocalException e) {
            e.printStackTrace();
        }
    }

    /**
     * Has no try, so permission must be non-null. Only UserId is checked for null, and the
     * permission flags are logged whatever their values.
     */
    public static void printFolderPermission(FolderPermission permission) {
        UserId userId = permission.getUserId();

        LogTimber.tag("FolderPermission").v("======== ======== ======== ======== ======== ======== ======== ======== ");

        // A permission entry may carry no user, so this branch logs a marker instead of calling
        // getters on null.
        if (userId == null) {
            LogTimber.tag("FolderPermission").v("UserId is null");
        } else {
            LogTimber.tag("FolderPermission").v("UserId");
            LogTimber.tag("FolderPermission").v("\tDisplayName: " + userId.getDisplayName());
            LogTimber.tag("FolderPermission").v("\tPrimarySmtpAddress: " + userId.getPrimarySmtpAddress());
            LogTimber.tag("FolderPermission").v("\tStandardUser: " + userId.getstandardUser());
            LogTimber.tag("FolderPermission").v("\tSID: " + userId.getSID());
        }

        LogTimber.tag("FolderPermission").v("CanCreateItems: " + permission.getCanCreateItems());
        LogTimber.tag("FolderPermission").v("CanCreateSubFolders: " + permission.getCanCreateSubFolders());
        LogTimber.tag("FolderPermission").v("DeleteItems: " + permission.getDeleteItems());
        LogTimber.tag("FolderPermission").v("EditItems: " + permission.getEditItems());
        LogTimber.tag("FolderPermission").v("ReadItems: " + permission.getReadItems());

        LogTimber.tag("FolderPermission").v("DisplayPermissionLevel: " + permission.getDisplayPermissionLevel());
        LogTimber.tag("FolderPermission").v("PermissionLevel: " + permission.getPermissionLevel());

        LogTimber.tag("FolderPermission").v("IsFolderContact: " + permission.getIsFolderContact());
        LogTimber.tag("FolderPermission").v("IsFolderOwner: " + permission.getIsFolderOwner());
        LogTimber.tag("FolderPermission").v("IsFolderVisible: " + permission.getIsFolderVisible());

        LogTimber.tag("FolderPermission").v("======== ======== ======== ======== ======== ======== ======== ======== ");
    }

    /**
     * Used for required and optional attendees and resources. A null collection logs nothing, and
     * indent is prefixed to every line.
     */
    private static void printAttendees(final String indent, final AttendeeCollection attendees) {
        if (attendees != null) {
            // Each attendee adds a header one tab past indent and four fields two tabs past it.
            // With indent "  ", the address line reads "  \t\tAddress: ...".
            for (final Attendee attendee : attendees) {
                LogTimber.tag("Appointment").v(indent + "\tAttendee");
                LogTimber.tag("Appointment").v(indent + "\t\tMailboxType: " + attendee.getMailboxType());
                LogTimber.tag("Appointment").v(indent + "\t\tAddress: " + attendee.getAddress());
                LogTimber.tag("Appointment").v(indent + "\t\tResponseType: " + attendee.getResponseType());
                LogTimber.tag("Appointment").v(indent + "\t\tLastResponseTime: " + attendee.getLastResponseTime());
            }
        }
    }

    /**
     * Walks an instanceof chain over the Recurrence pattern types and logs the fields that pattern
     * exposes. Only the first matching branch runs, so a type that extends one tested earlier is
     * handled by the earlier branch.
     */
    private static void printParseRecurrence(final Recurrence recurrence) {
        if (recurrence == null) {
            // printRecurrence checks for null before calling, so this branch runs only if another
            // caller passes null, and it logs under its own tag.
            LogTimber.tag("parseRecurrence").v( "\tRecurrence is null");

        } else if (recurrence instanceof Recurrence.DailyPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: DailyPattern");

            // getInterval is called without a try, so an unchecked exception here leaves this
            // method and goes up to the caller.
            final int interval = ((Recurrence.DailyPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);
        }
        else if (recurrence instanceof Recurrence.DailyRegenerationPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: DailyRegenerationPattern");

            final int interval = ((Recurrence.DailyRegenerationPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);
        }
        else if (recurrence instanceof Recurrence.WeeklyPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: WeeklyPattern");

            final int interval = ((Recurrence.WeeklyPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);

            final DayOfTheWeekCollection dayOfTheWeeks = ((Recurrence.WeeklyPattern)recurrence).getDaysOfTheWeek();
            // toString on the day collection gives the whole set on one line; a null collection
            // would throw here.
            LogTimber.tag("Appointment").v("\t\tdayOfTheWeeks: " + dayOfTheWeeks.toString());

            // Reading the first day of week is wrapped in its own try, so a failure prints a stack
            // trace and loses only this line, after interval and days are already logged.
            try {
                final Calendar calendar = ((Recurrence.WeeklyPattern)recurrence).getFirstDayOfWeek();
                LogTimber.tag("Appointment").v("\t\tcalendar: " + calendar.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (recurrence instanceof Recurrence.WeeklyRegenerationPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: WeeklyRegenerationPattern");

            final int interval = ((Recurrence.WeeklyRegenerationPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);
        }
        else if (recurrence instanceof Recurrence.MonthlyPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: MonthlyPattern");

            final int interval = ((Recurrence.MonthlyPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);

            // Day of month gets its own try for the same reason: interval is already logged and
            // must not be lost with it.
            try {
                final int dayOfMonth = ((Recurrence.MonthlyPattern)recurrence).getDayOfMonth();
                LogTimber.tag("Appointment").v("\t\tdayOfMonth: " + dayOfMonth);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (recurrence instanceof Recurrence.MonthlyRegenerationPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: MonthlyRegenerationPattern");

            final int interval = ((Recurrence.MonthlyRegenerationPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);
        }
        else if (recurrence instanceof Recurrence.RelativeMonthlyPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: RelativeMonthlyPattern");

            final int interval = ((Recurrence.RelativeMonthlyPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);

            // Day of week and week index are read in separate tries, so either can fail while the
            // other still logs.
            try {
                final DayOfTheWeek dayOfTheWeek = ((Recurrence.RelativeMonthlyPattern)recurrence).getDayOfTheWeek();
                LogTimber.tag("Appointment").v("\t\tdayOfTheWeek: " + dayOfTheWeek.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final DayOfTheWeekIndex dayOfTheWeekIndex = ((Recurrence.RelativeMonthlyPattern)recurrence).getDayOfTheWeekIndex();
                LogTimber.tag("Appointment").v("\t\tdayOfTheWeekIndex: " + dayOfTheWeekIndex.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (recurrence instanceof Recurrence.YearlyPattern) {
            // The yearly pattern logs day of month and month but no interval, unlike the daily,
            // weekly and monthly branches.
            LogTimber.tag("Appointment").v("\t\tPattern: YearlyPattern");

            // Each yearly field is read in its own try, so a failing day of month still lets the
            // month line print.
            try {
                final int dayOfMonth = ((Recurrence.YearlyPattern)recurrence).getDayOfMonth();
                LogTimber.tag("Appointment").v("\t\tdayOfMonth: " + dayOfMonth);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final Month month = ((Recurrence.YearlyPattern)recurrence).getMonth();
                LogTimber.tag("Appointment").v("\t\tmonth: " + month.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (recurrence instanceof Recurrence.YearlyRegenerationPattern) {
            LogTimber.tag("Appointment").v("\t\tPattern: YearlyRegenerationPattern");

            final int interval = ((Recurrence.YearlyRegenerationPattern)recurrence).getInterval();
            LogTimber.tag("Appointment").v("\t\tinterval: " + interval);
        }
        else if (recurrence instanceof Recurrence.RelativeYearlyPattern) {
            // Month, day of week and week index each get their own try, so any two can still log
            // when the third fails.
            LogTimber.tag("Appointment").v("\t\tPattern: RelativeYearlyPattern");

            try {
                final Month month = ((Recurrence.RelativeYearlyPattern)recurrence).getMonth();
                LogTimber.tag("Appointment").v("\t\tmonth: " + month.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final DayOfTheWeek dayOfTheWeek = ((Recurrence.RelativeYearlyPattern)recurrence).getDayOfTheWeek();
                LogTimber.tag("Appointment").v("\t\tdayOfTheWeek: " + dayOfTheWeek.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                final DayOfTheWeekIndex dayOfTheWeekIndex = ((Recurrence.RelativeYearlyPattern)recurrence).getDayOfTheWeekIndex();
                LogTimber.tag("Appointment").v("\t\tdayOfTheWeekIndex: " + dayOfTheWeekIndex.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            LogTimber.tag("Appointment").v("\t\tPattern: Unknown");
        }
    }

    /**
     * Null recurrence logs nothing. These lines are indented with tabs but do not take the
     * caller's indent prefix.
     */
    private static void printRecurrence(final Recurrence recurrence) {
        if (recurrence != null) {
            // The header sits at one tab and all detail lines at two, which places the pattern
            // fields under the header.
            LogTimber.tag("Appointment").v( "\tRecurrence");

            // Pattern-specific fields are logged first, so they appear before the range fields
            // below.
            printParseRecurrence(recurrence);

            try {
                // The start date read is inside its own try, so a failure loses only the StartDate
                // line.
                recurrence.getStartDate();
                LogTimber.tag("Appointment").v("\t\tStartDate: " + recurrence.getStartDate());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The range fields below have no try, so an exception from any of them leaves this
            // method and ends the caller's dump.
            LogTimber.tag("Appointment").v("\t\tEndDate: " + recurrence.getEndDate());
            LogTimber.tag("Appointment").v("\t\tNumberOfOccurrences: " + recurrence.getNumberOfOccurrences());
            LogTimber.tag("Appointment").v("\t\thasEnd: " + recurrence.hasEnd());
            LogTimber.tag("Appointment").v("\t\tRegenerationPattern: " + recurrence.isRegenerationPattern());
        }
    }

    /**
     * Used for the first and last occurrence and for each modified occurrence; a null argument
     * logs nothing.
     */
    private static void printOccurrenceInfo(final String indent, final OccurrenceInfo occurrenceInfo) {
        if (occurrenceInfo != null) {
            LogTimber.tag("Appointment").v(indent + "\tOccurrenceInfo");
            LogTimber.tag("Appointment").v(indent + "\t\tOriginalStart: " + occurrenceInfo.getOriginalStart());
            LogTimber.tag("Appointment").v(indent + "\t\tStart: " + occurrenceInfo.getStart());
            LogTimber.tag("Appointment").v(indent + "\t\tEnd: " + occurrenceInfo.getEnd());
            LogTimber.tag("Appointment").v(indent + "\t\tItemId: " + occurrenceInfo.getItemId());
        }
    }

    /**
     * The count line is logged without the indent prefix, while each occurrence uses it.
     */
    private static void printOccurrenceInfoCollection(final String indent, final ExchangeService service, final OccurrenceInfoCollection occurrenceInfos, final ItemId master) {
        if (occurrenceInfos != null) {
            // An empty but non-null collection still logs "count: 0" and then no entries.
            LogTimber.tag("Appointment").v( "\tcount: " + occurrenceInfos.getCount());

            // Each entry goes through printOccurrenceInfo, which skips null entries.
            for (final OccurrenceInfo occurrenceInfo : occurrenceInfos) {
                printOccurrenceInfo(indent, occurrenceInfo);
            }
        }
    }

    /**
     * Only the original start is logged, at fixed tab levels, since there is no indent parameter.
     */
    private static void printDeletedOccurrenceInfo(final DeletedOccurrenceInfo occurrenceInfo) {
        if (occurrenceInfo != null) {
            LogTimber.tag("Appointment").v("\tDeletedOccurrenceInfo");
            LogTimber.tag("Appointment").v("\t\tOriginalStart: " + occurrenceInfo.getOriginalStart());
        }
    }

    private static void printDeletedOccurrenceInfoCollection(DeletedOccurrenceInfoCollection occurrenceInfos) {
        // A null collection logs nothing, an empty one logs only its count.
        if (occurrenceInfos != null) {
            LogTimber.tag("Appointment").v("\tcount: " + occurrenceInfos.getCount());

            for (final DeletedOccurrenceInfo occurrenceInfo : occurrenceInfos) {
                printDeletedOccurrenceInfo(occurrenceInfo);
            }
        }
    }

    /**
     * Name, owner, ids and content fields are read without a try; size, inline flag and modified
     * time below each get their own try, so one failing field leaves the others logged.
     */
    private static void printAttachment(final Attachment attachment) {
        if (attachment != null) {
            LogTimber.tag("Appointment").v("\tAttachment");
            LogTimber.tag("Appointment").v("\t\tName: " + attachment.getName());
            LogTimber.tag("Appointment").v("\t\tOwner: " + attachment.getOwner());
            LogTimber.tag("Appointment").v("\t\tId: " + attachment.getId());
            LogTimber.tag("Appointment").v("\t\tContentId: " + attachment.getContentId());
            LogTimber.tag("Appointment").v("\t\tContentLocation: " + attachment.getContentLocation());
            LogTimber.tag("Appointment").v("\t\tContentType: " + attachment.getContentType());

            try {
                LogTimber.tag("Appointment").v("\t\tSize: " + attachment.getSize());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LogTimber.tag("Appointment").v("\t\tIsInline: " + attachment.getIsInline());
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LogTimber.tag("Appointment").v("\t\tLastModifiedTime: " + attachment.getLastModifiedTime());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The type check picks the line by subclass: a file attachment logs its name again, an
            // item attachment logs a header only, and any other type logs a line with no tab
            // prefix.
            try {
                if (attachment instanceof FileAttachment) {
                    final String attName = attachment.getName();
                    LogTimber.tag("Appointment").v("\t\tFileAttachment: " + attName);

                } else if (attachment instanceof ItemAttachment) {
                    LogTimber.tag("Appointment").v("\t\tItemAttachment");

                } else {
                    LogTimber.tag("Appointment").v("Unknown Attachment. could not load !");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Logs the count and then each attachment; a null collection logs nothing.
     */
    public static void printAttachmentCollection(final AttachmentCollection attachmentCollection) {
        if (attachmentCollection != null) {
            LogTimber.tag("Appointment").v("\tcount: " + attachmentCollection.getCount());

            for (final Attachment attachment : attachmentCollection) {
                printAttachment(attachment);
            }
        }
    }

    public static void printFreeBusy(EWSTaskDownAvailabilityFolderItems.FreeBusyItem freeBusy, final String indent) {
        // The opening separator goes to the "FreeBusy" tag while the remaining lines go to
        // "Appointment".
        LogTimber.tag("FreeBusy").v("======== ======== ======== ======== ======== ======== ======== ======== ");

        // A null freeBusy throws NullPointerException at the first getter, which is caught below,
        // so the output is then just the two separator lines.
        try {
            LogTimber.tag("Appointment").v(indent + "Subject: " + freeBusy.getSubject());
            LogTimber.tag("Appointment").v(indent + "Location: " + freeBusy.getLocation());
            LogTimber.tag("Appointment").v(indent + "StartDate: " + freeBusy.getStart());
            LogTimber.tag("Appointment").v(indent + "EndDate: " + freeBusy.getEnd());
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogTimber.tag("Appointment").v("======== ======== ======== ======== ======== ======== ======== ======== ");
    }

    /**
     * Dumps every appointment field it can reach, each line prefixed with indent. All the fields
     * share one try, so the first getter that throws ends the dump at that field. The closing
     * separator still prints because it sits outside the try.
     */
    public static void printAppointment(Appointment appointment, final String indent) {
        // The separators are outside the try, so even a dump that fails on its first field is
        // framed by both lines.
        LogTimber.tag("Appointment").v("======== ======== ======== ======== ======== ======== ======== ======== ");

        try {
            // The same getter is logged again below as AppointmentType, so the type shows twice in
            // each dump.
            LogTimber.tag("Appointment").v(indent + "Type: " + appointment.getAppointmentType());
            LogTimber.tag("Appointment").v(indent + "Subject: " + appointment.getSubject());
            LogTimber.tag("Appointment").v(indent + "Body: " + appointment.getBody());
            LogTimber.tag("Appointment").v(indent + "Schema: " + appointment.getSchema());
            LogTimber.tag("Appointment").v(indent + "MinimumRequiredServerVersion: " + appointment.getMinimumRequiredServerVersion());
            LogTimber.tag("Appointment").v(indent + "Start: " + appointment.getStart());
            LogTimber.tag("Appointment").v(indent + "End: " + appointment.getEnd());
            // Goes through the wrapper, so a failing original-start read logs null and the dump
            // keeps going.
            LogTimber.tag("Appointment").v(indent + "OriginalStart: " + getOriginalStart(appointment));
            LogTimber.tag("Appointment").v(indent + "IsAllDayEvent: " + appointment.getIsAllDayEvent());
            LogTimber.tag("Appointment").v(indent + "LegacyFreeBusyStatus: " + appointment.getLegacyFreeBusyStatus());
            LogTimber.tag("Appointment").v(indent + "Location: " + appointment.getLocation());
            LogTimber.tag("Appointment").v(indent + "When: " + appointment.getWhen());
            LogTimber.tag("Appointment").v(indent + "IsMeeting: " + appointment.getIsMeeting());
            LogTimber.tag("Appointment").v(indent + "IsCancelled: " + appointment.getIsCancelled());
            LogTimber.tag("Appointment").v(indent + "IsRecurring: " + appointment.getIsRecurring());
            LogTimber.tag("Appointment").v(indent + "MeetingRequestWasSent: " + appointment.getMeetingRequestWasSent());
            LogTimber.tag("Appointment").v(indent + "IsResponseRequested: " + appointment.getIsResponseRequested());
            LogTimber.tag("Appointment").v(indent + "AppointmentType: " + appointment.getAppointmentType());
            LogTimber.tag("Appointment").v(indent + "MyResponseType: " + appointment.getMyResponseType());
            LogTimber.tag("Appointment").v(indent + "Organizer: " + appointment.getOrganizer());

            // The collection is logged as one line first, then printAttendees adds one block per
            // attendee under it.
            LogTimber.tag("Appointment").v(indent + "RequiredAttendees: " + appointment.getRequiredAttendees());
            printAttendees(indent, appointment.getRequiredAttendees());
            LogTimber.tag("Appointment").v(indent + "OptionalAttendees: " + appointment.getOptionalAttendees());
            printAttendees(indent, appointment.getOptionalAttendees());
            LogTimber.tag("Appointment").v(indent + "Resources: " + appointment.getResources());
            printAttendees(indent, appointment.getResources());
            // The meeting counts use the wrappers; the meeting lists on the next lines call the
            // getters directly, so a throw there ends the dump.
            LogTimber.tag("Appointment").v(indent + "ConflictingMeetingCount: " + getConflictingMeetingCount(appointment));
            LogTimber.tag("Appointment").v(indent + "AdjacentMeetingCount: " + getAdjacentMeetingCount(appointment));
            LogTimber.tag("Appointment").v(indent + "ConflictingMeetings: " + appointment.getConflictingMeetings());
            LogTimber.tag("Appointment").v(indent + "AdjacentMeetings: " + appointment.getAdjacentMeetings());
            LogTimber.tag("Appointment").v(indent + "Duration: " + appointment.getDuration());
            LogTimber.tag("Appointment").v(indent + "TimeZone: " + appointment.getTimeZone());
            // These three wrappers keep reply time, sequence number and state from ending the dump
            // when they can't be read.
            LogTimber.tag("Appointment").v(indent + "AppointmentReplyTime: " + getAppointmentReplyTime(appointment));
            LogTimber.tag("Appointment").v(indent + "AppointmentSequenceNumber: " + getAppointmentSequenceNumber(appointment));
            LogTimber.tag("Appointment").v(indent + "AppointmentState: " + getAppointmentState(appointment));

            LogTimber.tag("Appointment").v(indent + "Recurrence: " + appointment.getRecurrence());
            // Recurrence details come from printRecurrence, whose own lines ignore indent.
            printRecurrence(appointment.getRecurrence());

            LogTimber.tag("Appointment").v(indent + "FirstOccurrence: " + appointment.getFirstOccurrence());
            printOccurrenceInfo(indent, appointment.getFirstOccurrence());

            LogTimber.tag("Appointment").v(indent + "LastOccurrence: " + appointment.getLastOccurrence());
            printOccurrenceInfo(indent, appointment.getLastOccurrence());

            LogTimber.tag("Appointment").v(indent + "ModifiedOccurrences: " + appointment.getModifiedOccurrences());
            // Modified occurrences are logged entry by entry with indent; the count line in that
            // helper has no indent.
            printOccurrenceInfoCollection(indent, null, appointment.getModifiedOccurrences(), appointment.getId());

            LogTimber.tag("Appointment").v(indent + "DeletedOccurrences: " + appointment.getDeletedOccurrences());
            // Deleted occurrences log their count and each original start, with fixed indentation.
            printDeletedOccurrenceInfoCollection(appointment.getDeletedOccurrences());

            LogTimber.tag("Appointment").v(indent + "StartTimeZone: " + appointment.getStartTimeZone());
            LogTimber.tag("Appointment").v(indent + "EndTimeZone: " + appointment.getEndTimeZone());
            // The three wrapped reads here log null when they fail, the same as the earlier
            // wrapped fields.
            LogTimber.tag("Appointment").v(indent + "ConferenceType: " + getConferenceType(appointment));
            LogTimber.tag("Appointment").v(indent + "AllowNewTimeProposal: " + getAllowNewTimeProposal(appointment));
            LogTimber.tag("Appointment").v(indent + "IsOnlineMeeting: " + getIsOnlineMeeting(appointment));
            LogTimber.tag("Appointment").v(indent + "MeetingWorkspaceUrl: " + appointment.getMeetingWorkspaceUrl());
            LogTimber.tag("Appointment").v(indent + "NetShowUrl: " + appointment.getNetShowUrl());

            LogTimber.tag("Appointment").v(indent + "ICalUid: " + appointment.getICalUid());
            LogTimber.tag("Appointment").v(indent + "ICalRecurrenceId: " + appointment.getICalRecurrenceId());
            LogTimber.tag("Appointment").v(indent + "ICalDateTimeStamp: " + appointment.getICalDateTimeStamp());

            LogTimber.tag("Appointment").v(indent + "Attachments: " + appointment.getAttachments());
            // Attachment detail lines use fixed tabs and do not take indent.
            printAttachmentCollection(appointment.getAttachments());

            // Minutes before start are read only when a reminder is set; otherwise a fixed "NONE"
            // line is logged.
            final boolean isReminderSet = appointment.getIsReminderSet();
            if (isReminderSet) {
                int reminderBefore = appointment.getReminderMinutesBeforeStart();
                LogTimber.tag("Appointment").v(indent + "ReminderBefore: " + reminderBefore);
            } else {
                LogTimber.tag("Appointment").v(indent + "Reminder: NONE");
            }

            LogTimber.tag("Appointment").v(indent + "Sensitivity: " + appointment.getSensitivity());

            final StringList categories = appointment.getCategories();
            // A null list and an empty list both log "Categories: NONE"; otherwise the count comes
            // first, then one line per category.
            if (categories != null && categories.getSize() > 0) {
                LogTimber.tag("Appointment").v(indent + "Categories: " + categories.getSize());

                final Iterator<String> iterator = categories.getIterator();
                while (iterator.hasNext()) {
                    String category = iterator.next();
                    LogTimber.tag("Appointment").v(indent + "\tCategory: " + category);
                }
            } else {
                LogTimber.tag("Appointment").v(indent + "Categories: NONE");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogTimber.tag("Appointment").v("======== ======== ======== ======== ======== ======== ======== ======== ");
    }

    /**
     * Logs each map entry under the "Batch" tag, prefixed with the caller's tag. The three
     * placeholders take tag, key and value in that order, so tag "Sync" with entry Code=E1 gives
     * "[Sync] Error [Code]:[E1]".
     */
    public static void printErrorDetails(final String tag, final Map<String, String> errorDetails) {
        // A null or empty map returns at once and logs nothing.
        if (errorDetails == null || errorDetails.isEmpty()) {
            return;
        }

        // Lines follow the map's own iteration order, which depends on the map type the caller
        // passes.
        for (Map.Entry<String, String> errDetail : errorDetails.entrySet()) {
            final String key = errDetail.getKey();
            final String value = errDetail.getValue();

            LogTimber.tag("Batch").v("[%s] Error [%s]:[%s]", tag, key, value);
        }
    }

    /**
     * Builds "length_digest": the character count, an underscore, then the SHA-256 of the value as
     * lowercase hex. "abc" gives "3_" followed by 64 hex characters. Null gives just "0_", while
     * an empty string gives "0_" plus a digest, so the two stay distinct.
     */
    public static String toShortString(final String value) {
        StringBuffer sb = new StringBuffer();
        // The ternary mixes the String "0" with an int length, which is boxed, so both branches
        // append as plain digits.
        sb.append(value == null ? "0" : value.length()).append("_");
        if (value != null) {
            // The digest is added only for a non-null value, so the output holds the value's
            // length and hash but never its text.
            sb.append(DigestUtils.sha256Hex(value));
        }
        return sb.toString();
    }
}
