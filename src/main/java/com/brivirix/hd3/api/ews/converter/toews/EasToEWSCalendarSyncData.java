/*
 * Converts ActiveSync calendar sync elements into EWS request parameters: new items, changed
 * items, deleted items, and changes and deletes of single occurrences. getDeleteParams turns the
 * series deletes and then the occurrence deletes into id/original-start pairs. getAddParams and
 * getUpdateParams pass each element through createCalendarItemParam. That method fills one
 * EWSAppointmentParam by calling a small helper per field, and most helpers return null when the
 * element is absent. The all-day flag is derived before the start and end times, because both
 * conversions depend on it, and build returns whatever the inherited getEWSTaskRequestParam
 * produces.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.AttendeeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Calendar.SensitivityElement;
import com.brivirix.hd3.api.ews.model.EWSRecurrence;
import com.brivirix.hd3.api.ews.task.model.EWSAppointmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSAttachmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSOccurrenceParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;
import com.brivirix.hd3.domain.utils.DateTimeUtils;

import java.io.IOException;
import java.util.List;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;

import org.joda.time.DateTime;

public class EasToEWSCalendarSyncData extends AbstractEWSSyncData implements IEasToEwsSyncData {
    private final static String TAG = "EWSCalendarSyncData";

    /**
     * The five lists and klass are handed unchanged to the superclass, and the getters used below
     * (getAdds, getChanges, getDeletes and the occurrence variants) read them back from there.
     */
    public EasToEWSCalendarSyncData(String klass, List<AddElement> adds,
            List<ChangeElement> changes, List<DeleteElement> deletes,
            List<ChangeElement> occChanges, List<DeleteElement> occDeletes) {
        super(klass, adds, changes, deletes, occChanges, occDeletes);
    }

    @Override
    public List<EWSIdParam> getDeleteParams() {
        List<DeleteElement> easElements = Lists.newArrayList();
        List<DeleteElement> tmp = getDeletes();
        if (tmp != null && !tmp.isEmpty()) {
            easElements.addAll(tmp);
        }

        tmp = getOccurrenceDeletes();
        if (tmp != null && !tmp.isEmpty()) {
            easElements.addAll(tmp);
        }

        if (easElements.isEmpty()) {
            return null;
        }

        List<EWSIdParam> params = Lists.newArrayList();
        for (DeleteElement eas : easElements) {
            LogTimber.tag(TAG).v("!!! UPSYNC !!! DELETE !!! \n%s", eas.toString());
            // An element without a server id is skipped. If every element lacks one, the method
            // returns an empty list, not null.
            if (eas.mServerId != null) {
                String itemId = eas.mServerId.value();
                String originalStart = null;
                if (eas.mInstanceId != null) {
                    originalStart = eas.mInstanceId.value();
                }
                // The instance id becomes the original start; for example, a delete carrying
                // server id "A" and no instance id yields ("A", null, null), while one with an
                // instance id yields ("A", null, that id).
                params.add(new EWSOccurrenceParam(itemId, null, originalStart));
            }
        }

        return params;
    }

    @Override
    public List<EWSItemParam> getAddParams() {
        List<AddElement> easElements = getAdds();
        if (easElements == null || easElements.isEmpty()) {
            return null;
        }

        List<EWSItemParam> params = Lists.newArrayList();
        for (AddElement eas : easElements) {
            LogTimber.tag(TAG).v("!!! UPSYNC !!! ADD !!! \n%s", eas.toString());
            EWSItemParam param = createCalendarItemParam(eas, true);
            params.add(param);
        }

        return params;
    }

    @Override
    public List<EWSItemParam> getUpdateParams() {
        List<ChangeElement> easElements = Lists.newArrayList();
        List<ChangeElement> tmp = getChanges();
        if (tmp != null && !tmp.isEmpty()) {
            easElements.addAll(tmp);
        }

        tmp = getOccurrenceChanges();
        if (tmp != null && !tmp.isEmpty()) {
            easElements.addAll(tmp);
        }

        if (easElements.isEmpty()) {
            return null;
        }

        List<EWSItemParam> params = Lists.newArrayList();
        for (ChangeElement eas : easElements) {
            LogTimber.tag(TAG).v("!!! UPSYNC !!! CHANGE !!! \n%s", eas.toString());
            EWSItemParam param = createCalendarItemParam(eas, false);
            params.add(param);
        }

        return params;
    }

    @Override
    public EWSTaskRequestParam build() throws IOException {
        return getEWSTaskRequestParam();
    }

    /**
     * The element must be an AddElement when isAdd is true and a ChangeElement otherwise, or the
     * casts throw ClassCastException. Its application data must be non-null, because the calendar
     * properties are read from it unconditionally. The properties must also be non-null, because
     * every field helper dereferences them.
     */
    private EWSItemParam createCalendarItemParam(final Object element, final boolean isAdd) {
        EWSAppointmentParam param = new EWSAppointmentParam();

        final ApplicationDataElement applicationData = (isAdd)
                ? ((AddElement) element).mApplicationData : ((ChangeElement) element).mApplicationData;
        final ApplicationDataElement.CalendarProperties properties = (isAdd)
                ? ((AddElement) element).mApplicationData.mCalendar
                : ((ChangeElement) element).mApplicationData.mCalendar;

        // Only adds get a client id. Only changes get a server id, an original start and an
        // iCalendar UID.
        String clientId = null;
        if (isAdd) {
            clientId = createClientIdFrom((AddElement) element);
            param.setClientId(clientId);
        }

        String itemId = null;
        if (!isAdd) {
            itemId = createServerIdFrom((ChangeElement) element);
            param.setItemId(itemId);
        }

        String instanceId = null;
        if (!isAdd) {
            instanceId = createOriginalStartFrom((ChangeElement) element);
            param.setOriginalStart(instanceId);
        }

        String subject = createSubjectFrom(properties);
        param.setSubject(subject);

        String body = createBodyFrom(applicationData);
        param.setBody(body);

        BodyType bodyType = createBodyTypeFrom(applicationData);
        param.setBodyType(bodyType);

        Sensitivity sensitivity = createSensitivityFrom(properties);
        param.setSensitivity(sensitivity);

        StringList categories = createCategoriesFrom(properties);
        param.setCategories(categories);

        String iCalUid = null;
        if (!isAdd) {
            iCalUid = createICalUidFrom(properties);
            param.setICalUid(iCalUid);
        }

        // The all-day flag is read before the times because start and end are converted
        // differently for all-day events. Without the element the flag stays null (unchanged).
        Boolean allDayEvent = createAllDayEventFrom(properties);
        param.setAllDayEvent(allDayEvent);

        // Boolean.TRUE.equals treats a null (absent) all-day flag as a timed event when converting
        // the times.
        DateTime startTime = createStartTimeFrom(properties, Boolean.TRUE.equals(allDayEvent));
        param.setStartTime(startTime);

        DateTime endTime = createEndTimeFrom(properties, Boolean.TRUE.equals(allDayEvent));
        param.setEndTime(endTime);

        String location = createLocationFrom(properties);
        param.setLocation(location);

        LegacyFreeBusyStatus busyStatus = createLegacyFreeBusyStatusFrom(properties);
        param.setBusyStatus(busyStatus);

        Integer reminderMinutesBeforeStart = createReminderMinutesBeforeStart(properties);
        param.setReminderMinutesBeforeStart(reminderMinutesBeforeStart);

        // These lists are created here, so each setter below receives an array, which is empty
        // when the element has no attendee of that kind. The response-requested and
        // new-time-proposal flags are therefore set on every item.
        List<Attendee> requiredAttendees = Lists.newArrayList();
        List<Attendee> optionalAttendees = Lists.newArrayList();
        List<Attendee> resources = Lists.newArrayList();
        createAttendeesFrom(properties, requiredAttendees, optionalAttendees, resources);
        if (requiredAttendees != null) {
            param.setRequiredAttendees(requiredAttendees.toArray(new Attendee[0]));
        }
        if (optionalAttendees != null) {
            param.setOptionalAttendees(optionalAttendees.toArray(new Attendee[0]));
        }
        if (resources != null) {
            param.setResources(resources.toArray(new Attendee[0]));
        }
        if (requiredAttendees != null || optionalAttendees != null || resources != null) {
            param.setResponseRequested(true); //set always
            param.setAllowNewTimeProposal(true); //set always
        }

        // The recurrence is built from the same calendar properties by EWSRecurrence, and its
        // result is stored as returned.
        EWSRecurrence ewsRecurrence = new EWSRecurrence();
        Recurrence recurrence = ewsRecurrence.createRecurrenceFrom(properties);
        param.setRecurrence(recurrence);

        EWSAttachmentParam[] addAttachments = null;
        EWSAttachmentParam[] deleteAttachments = null;
        // Adds only contribute new attachments, while changes contribute both new attachments and
        // attachments to remove. Each array is set only when it is non-null, which means only when
        // it holds at least one entry.
        if (isAdd) {
            addAttachments = createAddAttachmentParamFrom(applicationData);
        } else {
            addAttachments = createAddAttachmentParamFrom(applicationData);
            deleteAttachments = createDeleteAttachmentParamFrom(applicationData);
        }

        if (addAttachments != null) {
            param.setAddAttachments(addAttachments);
        }

        if (deleteAttachments != null) {
            param.setDeleteAttachments(deleteAttachments);
        }

        return param;
    }

    /**
     * Returns null when the subject element is missing and an empty string when it is present but
     * empty. This lets a cleared subject be told apart from one that was not sent.
     */
    private String createSubjectFrom(final ApplicationDataElement.CalendarProperties prop) {
        String value = null;
        if (prop.mSubject != null) {
            final String subject = prop.mSubject.value();
            value = (TextUtils.isEmpty(subject)) ? "" : subject;
        }

        return value;
    }

    /**
     * A missing body element gives null, and a body element without data gives an empty string, as
     * does empty data.
     */
    private String createBodyFrom(final ApplicationDataElement data) {
        String value = null;
        if (data.mBody != null) {
            if (data.mBody.mData != null) {
                final String body = data.mBody.mData.value();
                value = (TextUtils.isEmpty(body)) ? "" : body;
            } else {
                value = "";
            }
        }

        return value;
    }

    /**
     * Defaults to Text, even when the body or its type is missing. Any type code other than plain
     * text or HTML also stays Text.
     */
    private BodyType createBodyTypeFrom(final ApplicationDataElement data) {
        BodyType value = BodyType.Text;
        if (data.mBody != null) {
            if (data.mBody.mType != null) {
                final int bodyType = data.mBody.mType.enumValue();
                if (bodyType == TypeElement.PLAIN_TEXT.enumValue()) {
                    value = BodyType.Text;
                } else if (bodyType == TypeElement.HTML.enumValue()) {
                    value = BodyType.HTML;
                }
            }
        }

        return value;
    }

    /**
     * Personal has no separate EWS value here and is folded into Normal. An unrecognised code,
     * like a missing element, yields null.
     */
    private Sensitivity createSensitivityFrom(final ApplicationDataElement.CalendarProperties prop) {
        Sensitivity value = null;
        if (prop.mSensitivity != null) {
            final int sensitivity = prop.mSensitivity.enumValue();
            if (sensitivity == SensitivityElement.NORMAL.enumValue()
                    || sensitivity == SensitivityElement.PERSONAL.enumValue()) {
                value = Sensitivity.Normal;
            } else if (sensitivity == SensitivityElement.PRIVATE.enumValue()) {
                value = Sensitivity.Private;
            } else if (sensitivity == SensitivityElement.CONFIDENTIAL.enumValue()) {
                value = Sensitivity.Confidential;
            }
        }

        return value;
    }

    /**
     * Empty category names are dropped, and the list is created only on the first non-empty one.
     * For example, categories "" and "Work" give a list holding just "Work", while all-empty input
     * gives null rather than an empty list.
     */
    private StringList createCategoriesFrom(final ApplicationDataElement.CalendarProperties prop) {
        StringList value = null;
        if (prop.mCategories != null && prop.mCategories.mCategory != null) {
            for (final CategoryElement element : prop.mCategories.mCategory) {
                final String category = element.value();
                if (!TextUtils.isEmpty(category)) {
                    if (value == null) {
                        value = new StringList();
                    }

                    value.add(category);
                }
            }
        }

        return value;
    }

    /**
     * Returns the add's client id, or null when the element has none.
     */
    private String createClientIdFrom(final AddElement add) {
        String value = null;
        if (add.mClientId != null) {
            value = add.mClientId.value();
        }

        return value;
    }

    /**
     * Returns the change's server id, or null when absent. getUpdateParams passes it on as the EWS
     * item id.
     */
    private String createServerIdFrom(final ChangeElement change) {
        String value = null;
        if (change.mServerId != null) {
            value = change.mServerId.value();
        }

        return value;
    }

    /**
     * The instance id of a change, or null for a change to a whole item, is used as the
     * occurrence's original start string.
     */
    private String createOriginalStartFrom(final ChangeElement change) {
        String value = null;
        if (change.mInstanceId != null) {
            value = change.mInstanceId.value();
        }

        return value;
    }

    /**
     * Returns the calendar UID when present, else null. It is read only for changes.
     */
    private String createICalUidFrom(final ApplicationDataElement.CalendarProperties prop) {
        String value = null;
        if (prop.mUid != null) {
            value = prop.mUid.value();
        }

        return value;
    }

    /**
     * Any non-zero value counts as all-day: 0 gives false, while 1 or 2 gives true. A missing
     * element gives null.
     */
    private Boolean createAllDayEventFrom(final ApplicationDataElement.CalendarProperties prop) {
        Boolean value = null;
        if (prop.mAllDayEvent != null) {
            final int allDayEvent = prop.mAllDayEvent.intValue();
            value = (allDayEvent == 0) ? false : true;
        }

        return value;
    }

    /**
     * The string is parsed to epoch milliseconds. For all-day events the millis are passed through
     * getLocalAllDayCalendarTime with the device's default time zone before wrapping. Timed events
     * wrap the parsed millis directly, and a missing start yields null.
     */
    private DateTime createStartTimeFrom(final ApplicationDataElement.CalendarProperties prop,
            final boolean isAllDayEvent) {
        DateTime value = null;
        if (prop.mStartTime != null) {
            final String startTimeStr = prop.mStartTime.value();
            final long startTimeMillis = DateTimeUtils.parseDateTimeToMillis(startTimeStr);
            if (isAllDayEvent) {
                value = new DateTime(DateTimeUtils.getLocalAllDayCalendarTime(startTimeMillis,
                        TimeZone.getDefault()));
            } else {
                value = new DateTime(startTimeMillis);
            }
        }

        return value;
    }

    /**
     * Mirrors createStartTimeFrom for the end time, using the same all-day flag, so both ends of
     * an all-day event go through the same time-zone conversion.
     */
    private DateTime createEndTimeFrom(final ApplicationDataElement.CalendarProperties prop,
            final boolean isAllDayEvent) {
        DateTime value = null;
        if (prop.mEndTime != null) {
            final String endTimeStr = prop.mEndTime.value();
            final long endTimeMillis = DateTimeUtils.parseDateTimeToMillis(endTimeStr);
            if (isAllDayEvent) {
                value = new DateTime(DateTimeUtils.getLocalAllDayCalendarTime(endTimeMillis,
                        TimeZone.getDefault()));
            } else {
                value = new DateTime(endTimeMillis);
            }
        }

        return value;
    }

    /**
     * Only the display name of the location element is used. Null is returned when either the
     * location or its display name is missing.
     */
    private String createLocationFrom(final ApplicationDataElement.CalendarProperties prop) {
        String value = null;
        if (prop.mNewLocation != null && prop.mNewLocation.mDisplayName != null) {
            value = prop.mNewLocation.mDisplayName.value();
        }

        return value;
    }

    /**
     * A missing element yields null. A code outside the listed range, such as 7, falls to the
     * default and maps to Free.
     */
    private LegacyFreeBusyStatus createLegacyFreeBusyStatusFrom(
            final ApplicationDataElement.CalendarProperties prop) {
        LegacyFreeBusyStatus value = null;
        if (prop.mBusyStatus != null) {
            final int busyStatus = prop.mBusyStatus.enumValue();
            // EAS busy status: 0 free, 1 tentative, 2 busy, 3 out of office, 4 working elsewhere
            switch (busyStatus) {
                case 2: {
                    value = LegacyFreeBusyStatus.Busy;
                } break;

                case 0: {
                    value = LegacyFreeBusyStatus.Free;
                } break;

                case 3: {
                    value = LegacyFreeBusyStatus.OOF;
                } break;

                case 1: {
                    value = LegacyFreeBusyStatus.Tentative;
                } break;

                case 4: {
                    value = LegacyFreeBusyStatus.WorkingElsewhere;
                } break;

                default: {
                    value = LegacyFreeBusyStatus.Free;
                } break;
            }
        }

        return value;
    }

    /**
     * The reminder value is passed through unchanged as minutes before start, or null when absent.
     */
    private Integer createReminderMinutesBeforeStart(
            final ApplicationDataElement.CalendarProperties prop) {
        Integer value = null;
        if (prop.mReminder != null) {
            value = prop.mReminder.intValue();
        }

        return value;
    }

    /**
     * Appends into the caller's three lists rather than returning new ones. An attendee with no or
     * empty email is skipped, and a missing name becomes an empty string. An attendee with no type
     * is treated as required, and one whose type is outside 1 to 3 is added to no list.
     */
    private void createAttendeesFrom(final ApplicationDataElement.CalendarProperties prop,
            List<Attendee> required, List<Attendee> optional, List<Attendee> resources) {
        if (prop.mAttendees != null && prop.mAttendees.mAttendee != null) {
            for (final AttendeeElement element : prop.mAttendees.mAttendee) {
                final String name = (element.mName != null) ? element.mName.value() : "";
                final String email = (element.mEmail != null) ? element.mEmail.value() : "";
                // attendee type: 1 required (default), 2 optional, 3 resource
                final int type = (element.mType != null)
                        ? element.mType.enumValue() : 1;
                if (!TextUtils.isEmpty(email)) {
                    Attendee attendee = new Attendee(name, email);
                    switch (type) {
                        case 1: {
                            required.add(attendee);
                        } break;

                        case 2: {
                            optional.add(attendee);
                        } break;

                        case 3: {
                            resources.add(attendee);
                        } break;
                    }
                }
            }
        }
    }

    /**
     * Each attachment element must carry a client id, content with an NxDataType attribute, a
     * display name and a method, since all of them are dereferenced. Returns null instead of an
     * empty array when there is nothing to add.
     */
    private EWSAttachmentParam[] createAddAttachmentParamFrom(final ApplicationDataElement data) {
        List<EWSAttachmentParam> params = Lists.newArrayList();
        if (data != null && data.mAttachments != null && data.mAttachments.mAdd != null) {
            for (final com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement element : data.mAttachments.mAdd) {
                final String clientId = element.mClientId.value();
                final String content = element.mContent.value();
                final String contentType = element.mContent.getAttribute("NxDataType").getValue();
                final String displayName = element.mDisplayName.value();
                final int method = element.mMethod.enumValue();

                // Content is flagged as a content URI when NxDataType equals "ContentUri" ignoring
                // case, for example "contenturi". Otherwise it is passed on as direct content.
                final boolean isContentUri = ("ContentUri".equalsIgnoreCase(contentType));
                // method 6 marks an inline attachment
                final boolean isInline = (method == 6);
                EWSAttachmentParam param = new EWSAttachmentParam(clientId, isContentUri, content,
                        displayName, isInline);
                params.add(param);
            }
        }

        if (!params.isEmpty()) {
            return params.toArray(new EWSAttachmentParam[0]);
        }

        return null;
    }

    /**
     * Each delete entry's file reference becomes one delete param, so every entry must have a file
     * reference. Returns null when the element has no attachment deletes.
     */
    private EWSAttachmentParam[] createDeleteAttachmentParamFrom(final ApplicationDataElement data) {
        List<EWSAttachmentParam> params = Lists.newArrayList();
        if (data != null && data.mAttachments != null && data.mAttachments.mDelete != null) {
            for (final com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement element : data.mAttachments.mDelete) {
                final String fileReference = element.mFileReference.value();
                EWSAttachmentParam param = new EWSAttachmentParam(fileReference);
                params.add(param);
            }
        }

        if (!params.isEmpty()) {
            return params.toArray(new EWSAttachmentParam[0]);
        }

        return null;
    }
}
