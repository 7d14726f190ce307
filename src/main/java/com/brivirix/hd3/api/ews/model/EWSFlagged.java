/*
 * Converts follow-up flag data in both directions between the FlagElement model and an EWS item's
 * extended properties. toEwsBuild writes the wrapped FlagElement onto an item, clearing the flag
 * when it has no status. The static toEasBuild rebuilds a FlagElement from a property collection.
 * Both directions key off the definitions in EWSExtendedProperty, with dates crossing as RFC 3339
 * style strings on one side and java.util.Date on the other. Write failures are logged and
 * swallowed, so the caller gets the item back, possibly only partly updated.
 */
package com.brivirix.hd3.api.ews.model;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.DateTimeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.FlagElement;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.model.ews.EWSFlagStatus;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.nfm.Time;

import java.util.Date;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.ExtendedProperty;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

public class EWSFlagged {

    /**
     * May be null, in which case toEwsBuild leaves the item untouched.
     */
    private final FlagElement flagged;

    public  EWSFlagged(FlagElement flag) {
        flagged = flag;
    }

    /**
     * Mutates the given item in place and returns that same instance.
     */
    public Item toEwsBuild(Item item) {
        if (flagged == null) {
            return item;
        }

        // No status means the flag is being removed: status None, item flags 0, reminder off, an
        // empty type and task-not-complete are all written.
        if (flagged.mStatus == null) {
            try {
                item.setExtendedProperty(EWSExtendedProperty.STATUS, EWSFlagStatus.None.getValue());
                item.setExtendedProperty(EWSExtendedProperty.ITEM_FLAGS, 0);
                item.setExtendedProperty(EWSExtendedProperty.COMMON_REMINDER_SET, 0);
                item.setExtendedProperty(EWSExtendedProperty.TYPE, "", true);
                item.setExtendedProperty(EWSExtendedProperty.TASK_COMPLETE, false);
            } catch (Exception e) {
                // A failure here stops the remaining clearing writes, but the item is still
                // returned.
                e.printStackTrace();
            }
            return item;
        }

        try {
            // The status text must be an integer code; a non-numeric value throws
            // NumberFormatException before any property is written and is caught below.
            EWSFlagStatus flagStatus = EWSFlagStatus.of(Integer.parseInt(flagged.mStatus.value()));

            item.setExtendedProperty(EWSExtendedProperty.STATUS, flagStatus.getValue());
            // ITEM_FLAGS is 1 for any present status and 0 when the flag is cleared.
            item.setExtendedProperty(EWSExtendedProperty.ITEM_FLAGS, 1);

            // A completed flag writes only its completion date, reminder and type, all skipped
            // when mCompleteTime is null; start and due dates are not written in this branch.
            if (flagStatus == EWSFlagStatus.Completed) {
                if (flagged.mCompleteTime != null) {
                    item.setExtendedProperty(EWSExtendedProperty.COMPLETE_DATE, convertElementToDate(flagged.mCompleteTime));
                    if (flagged.mReminderSet != null) {
                        // The model's integer reminder flag becomes a Boolean, so any value other
                        // than 1 is written as false.
                        item.setExtendedProperty(EWSExtendedProperty.COMMON_REMINDER_SET, flagged.mReminderSet == 1);
                    }
                    if (flagged.mReminderTime != null) {
                        item.setExtendedProperty(EWSExtendedProperty.COMMON_REMINDER_TIME, convertElementToDate(flagged.mReminderTime));
                    }
                    if (flagged.mFlagType != null) {
                        item.setExtendedProperty(EWSExtendedProperty.TYPE, flagged.mFlagType.value());
                    }
                }

            } else {
                // Each field is written only when present, so item properties for absent fields
                // are left as they were.
                if (flagged.mStartDate != null) {
                    item.setExtendedProperty(EWSExtendedProperty.START_DATE, convertElementToDate(flagged.mStartDate));
                }
                if (flagged.mUTCStartDate != null) {
                    item.setExtendedProperty(EWSExtendedProperty.COMMON_START_DATE, convertElementToDate(flagged.mUTCStartDate));
                }
                if (flagged.mUTCEndDate != null) {
                    item.setExtendedProperty(EWSExtendedProperty.COMMON_DUE_DATE, convertElementToDate(flagged.mUTCEndDate));
                }
                if (flagged.mDueDate != null) {
                    item.setExtendedProperty(EWSExtendedProperty.DUE_DATE, convertElementToDate(flagged.mDueDate));
                }
                if (flagged.mReminderSet != null) {
                    item.setExtendedProperty(EWSExtendedProperty.COMMON_REMINDER_SET, flagged.mReminderSet == 1);
                }
                if (flagged.mReminderTime != null) {
                    item.setExtendedProperty(EWSExtendedProperty.COMMON_REMINDER_TIME, convertElementToDate(flagged.mReminderTime));
                }
                if (flagged.mFlagType != null) {
                    item.setExtendedProperty(EWSExtendedProperty.TYPE, flagged.mFlagType.value());
                }
            }
        } catch (Exception e) {
            // Any exception, including a status parse failure, is logged as a warning, and the
            // item keeps whatever was written before the failure.
            LogTimber.tag("EWSFlagged")
                    .w("Flagged failed!!");
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Parses the element's value with parse3339 on a Time created for "UTC" and builds a Date from
     * its milliseconds; callers null-check first, so a null argument is treated as a
     * should-not-happen case.
     */
    private Date convertElementToDate(DateTimeElement time) {
        if (time == null) {
            throw NPDebug.shouldNotBeHere();
        }

        Time t = new Time("UTC");
        t.parse3339(time.value());

        return new Date(t.toMillis(true));
    }

    /**
     * Scans each property once and keeps the value of every recognised definition; a later
     * duplicate overwrites an earlier one, and unrecognised definitions are ignored. defaultStatus
     * stands when no STATUS property appears, a null status at the end becomes None, and reminder
     * set defaults to false.
     */
    public static FlagElement toEasBuild(ExtendedPropertyCollection items, final EWSFlagStatus defaultStatus) {
        Date dueDate = null;
        Date startDate = null;
        Date utcDueDate = null;
        Date utcStartDate = null;
        Date completeDate = null;
        String type = null;
        Date reminderTime = null;

        EWSFlagStatus flagStatus = defaultStatus;
        boolean reminderSet = false;

        for (ExtendedProperty property : items) {
            ExtendedPropertyDefinition definition = property.getPropertyDefinition();
            if (EWSExtendedProperty.DUE_DATE.equals(definition)) {
                dueDate = getValue(property);
            } else if (EWSExtendedProperty.COMMON_DUE_DATE.equals(definition)) {
                utcDueDate = getValue(property);
            } else if (EWSExtendedProperty.START_DATE.equals(definition)) {
                startDate = getValue(property);
            } else if (EWSExtendedProperty.COMMON_START_DATE.equals(definition)) {
                utcStartDate = getValue(property);
            } else if (EWSExtendedProperty.COMPLETE_DATE.equals(definition)) {
                completeDate = getValue(property);
            } else if (EWSExtendedProperty.STATUS.equals(definition)) {
                // STATUS holds an integer code that is mapped back through EWSFlagStatus.of.
                flagStatus = EWSFlagStatus.of((Integer) getValue(property));
            } else if (EWSExtendedProperty.TYPE.equals(definition)) {
                type = getValue(property);
            } else if (EWSExtendedProperty.COMMON_REMINDER_TIME.equals(definition)) {
                reminderTime = getValue(property);
            } else if (EWSExtendedProperty.COMMON_REMINDER_SET.equals(definition)) {
                reminderSet = (Boolean) getValue(property);
            }
        }

        if (flagStatus == null) {
            flagStatus = EWSFlagStatus.None;
        }

        // completeDate fills two arguments, once through getDateTimeUtc and once through
        // getDateTime. Start and due dates use getDateTime, while their Common counterparts and
        // the reminder time use getDateTimeUtc. Reminder set is sent as "1" or "0", and the status
        // as its numeric code in text.
        return FlagElement.createInstance(null, String.valueOf(flagStatus.getValue()), type,
                getDateTimeUtc(completeDate), getDateTime(completeDate), getDateTime(startDate), getDateTime(dueDate),
                getDateTimeUtc(utcStartDate), getDateTimeUtc(utcDueDate),
                reminderSet ? "1" : "0", getDateTimeUtc(reminderTime),
                null,
                null);
    }

    /**
     * A null date stays null, so absent dates stay absent in the FlagElement; otherwise the epoch
     * milliseconds are formatted by DateTimeUtils with null as the second argument.
     */
    private static String getDateTimeUtc(Date date) {
        if (date == null) {
            return null;
        }
        return DateTimeUtils.convertToLocalDateTime3339(date.getTime(), null);
    }

    /**
     * Converts the instant with getUtcAllDayCalendarTime in the JVM default time zone before
     * formatting, so the result depends on the zone of the running system.
     */
    private static String getDateTime(Date date) {
        if (date == null) {
            return null;
        }

        return DateTimeUtils.convertToEasDateTime3339(DateTimeUtils.getUtcAllDayCalendarTime(date.getTime(), TimeZone.getDefault()));
    }

    /**
     * Unchecked cast to whatever type the assignment expects; a property holding another type
     * fails with ClassCastException at the call site, which toEasBuild does not catch.
     */
    private static <T> T getValue(ExtendedProperty p){
        return (T)p.getValue();
    }
}
