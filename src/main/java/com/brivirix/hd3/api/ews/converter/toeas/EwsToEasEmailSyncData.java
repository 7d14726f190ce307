/*
 * Converts EWS email messages and posts into EAS Email-class Sync elements. The constructor hands
 * the up-sync and down-sync results to an EwsToEasDelegate, which builds most command and response
 * arrays and calls back into createApplicationDataFrom for each EWS item. This class adds Change
 * commands that carry only Read on top of the delegate's changes. It also fills up-sync response
 * Adds and Changes with the data the server stored, matching each response to a stored param by
 * server id. Every EWS property is read through safe, so an unloaded or failing property becomes
 * null instead of aborting the item.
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
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.EWSAttachmentUtils;
import com.brivirix.hd3.api.ews.model.EWSFlagged;
import com.brivirix.hd3.api.ews.model.EWSRecurrence;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSAppointmentStoredParam;
import com.brivirix.hd3.api.ews.task.model.EWSAttachmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSEmailStoredParam;
import com.brivirix.hd3.api.ews.task.model.EWSStoredParam;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ServerId;
import com.brivirix.hd3.domain.model.ews.EWSFlagStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.MeetingRequest;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.ConversationId;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;

/**
 * Converts EWS messages (EmailMessage, PostItem) into EAS Email-class sync data. The delegate builds
 * the element lists; read-flag changes become Changes carrying only Read, and up-sync responses
 * carry the stored attachments' file references.
 */
public class EwsToEasEmailSyncData extends AbstractEasSyncData implements IEwsToEasSyncData, EwsToEasDelegate.ItemFactory {
    /**
     * Passed to the delegate along with the Email class.
     */
    private static final String TAG = "EwsToEasEmailSyncData";
    /**
     * Built once in the constructor; the plain getters below only forward to it.
     */
    private final EwsToEasDelegate mDelegate;

    public EwsToEasEmailSyncData(final EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult,
                                 final DownSyncFolderItemsResult downSyncResult,
                                 final EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult,
                                 final EASVersion easVersion) {
        super(upSyncResult, downSyncResult, availabilityItemsResult, easVersion);
        // Passing this as the ItemFactory makes the delegate call createApplicationDataFrom(Item)
        // for every item it converts.
        mDelegate = new EwsToEasDelegate(ClassElement.EMAIL, TAG, this, upSyncResult, downSyncResult);
    }

    @Override
    public ClassElement getSyncClass() {
        return mDelegate.getSyncClass();
    }

    @Override
    public AddElement[] getCommandAdds() {
        return mDelegate.getCommandAdds();
    }

    @Override
    public DeleteElement[] getCommandDeletes() {
        return mDelegate.getCommandDeletes();
    }

    @Override
    public SoftDeleteElement[] getCommandSoftDeletes() {
        return mDelegate.getCommandSoftDeletes();
    }

    /**
     * The delegate's changes, then one Change carrying only Read per read-flag change whose item was
     * fetched and is not already fully changed.
     */
    @Override
    public ChangeElement[] getCommandChanges() {
        // The delegate's changes come first, so read-only Changes are always appended after them.
        ChangeElement[] changes = mDelegate.getCommandChanges();
        // If any of the three lists is missing, the delegate's array is returned as it is, which
        // may be null.
        if (downSyncResult == null || downSyncResult.getReadFlagChangedItems() == null
                || downSyncResult.getSyncSucceedItems() == null) {
            return changes;
        }

        // Copying into a mutable list lets Read changes be appended; a null delegate array becomes
        // an empty list.
        List<ChangeElement> result = changes == null ? new ArrayList<>() : Lists.newArrayList(changes);
        List<String> updated = downSyncResult.getUpdateItems();
        for (String itemId : downSyncResult.getReadFlagChangedItems()) {
            // An id that is also in the update list is skipped, so that item never gets a second
            // Change carrying only Read.
            if (updated != null && updated.contains(itemId)) {
                continue;
            }
            // This is a linear search of the succeeded items for each read-flag id, so the cost is
            // the read-flag count times the item count.
            for (Item item : downSyncResult.getSyncSucceedItems()) {
                ItemId id = safe(item::getId);
                // Items whose id can't be read, or whose unique id differs from the one sought,
                // are passed over.
                if (id == null || !itemId.equals(id.getUniqueId())) {
                    continue;
                }
                // Only EmailMessage and PostItem give a read state. Any other type, or a getter
                // that throws, yields null, and then no Change is added, although the search still
                // stops.
                Boolean read = item instanceof EmailMessage ? safe(((EmailMessage) item)::getIsRead)
                        : item instanceof PostItem ? safe(((PostItem) item)::getIsRead) : null;
                if (read != null) {
                    // Every property is null except the eleventh, Read, which is "1" or "0".
                    ApplicationDataElement.EmailProperties email = ApplicationDataElement.EmailProperties.createInstance(
                            null, null, null, null, null, null, null, null, null, null, read ? "1" : "0",
                            null, null, null, null, null, null);
                    // The ServerId pairs the id being sought with the fetched item's current
                    // change key.
                    result.add(ChangeElement.createInstance(new ServerId(itemId, id.getChangeKey()),
                            ApplicationDataElement.createInstance(email, null, null, null)));
                }
                // The search stops at the first match. For example, read-flag ids A and B, with A
                // also in the update list and B found among the items, add exactly one Change, for
                // B.
                break;
            }
        }
        // An empty result gives null rather than an empty array, for example when the delegate
        // returned null and no Read change was built.
        return result.isEmpty() ? null : result.toArray(new ChangeElement[0]);
    }

    @Override
    public AddElement[] getResponseAdds() {
        // Each response Add whose server id matches an entry in the up-sync add successes gets
        // that entry's stored data.
        return withStoredData(mDelegate.getResponseAdds(), upSyncResult == null ? null : upSyncResult.getAddSuccess());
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
        // Update responses are matched against the update successes in the same way as Adds.
        return withStoredData(mDelegate.getResponseUpdates(), upSyncResult == null ? null : upSyncResult.getUpdateSuccess());
    }

    @Override
    public SyncElement build() throws IOException {
        // Returns the base class's getSyncElement; any IOException from it passes straight
        // through.
        return getSyncElement();
    }

    @Override
    public ApplicationDataElement createApplicationDataFrom(Item item) throws Exception {
        // A MeetingRequest is an EmailMessage in the EWS library, so it takes the first branch.
        // Item types other than these two yield null.
        if (item instanceof EmailMessage) {
            return createApplicationDataFrom((EmailMessage) item);
        }
        if (item instanceof PostItem) {
            return createApplicationDataFrom((PostItem) item);
        }
        return null;
    }

    public ApplicationDataElement createApplicationDataFrom(EmailMessage item) throws Exception {
        // Only meeting requests get a meeting element; plain messages pass null in the last slot.
        Email.MeetingRequestElement meeting = item instanceof MeetingRequest
                ? createMeetingRequestFrom((MeetingRequest) item) : null;
        // The conversation id is read once, so the null check and getUniqueId use the same value.
        ConversationId conversationId = safe(item::getConversationId);

        // The arguments must keep createInstance's order: to, cc, bcc, from, reply-to, subject,
        // received date, display-to, topic, importance, read, message class, categories,
        // conversation id, conversation index, flag, meeting request.
        ApplicationDataElement.EmailProperties email = ApplicationDataElement.EmailProperties.createInstance(
                toAddressList(safe(item::getToRecipients)),
                toAddressList(safe(item::getCcRecipients)),
                toAddressList(safe(item::getBccRecipients)),
                EwsToEasMapperKt.convertToEmailString(safe(item::getFrom)),
                toAddressList(safe(item::getReplyTo)),
                safe(item::getSubject),
                EwsToEasMapperKt.dateToString(safe(item::getDateTimeReceived)),
                safe(item::getDisplayTo),
                safe(item::getConversationTopic),
                importanceOf(safe(item::getImportance)),
                booleanOf(safe(item::getIsRead)),
                safe(item::getItemClass),
                createCategoriesFrom(item),
                conversationId == null ? null : conversationId.getUniqueId(),
                base64(safe(item::getConversationIndex)),
                createFlagFrom(item),
                meeting);

        return createApplicationData(email, item);
    }

    /** A post has no recipients. */
    public ApplicationDataElement createApplicationDataFrom(PostItem item) throws Exception {
        // Unlike the EmailMessage overload, this one does no meeting-request check.
        ConversationId conversationId = safe(item::getConversationId);

        // The recipient, reply-to, display-to and meeting slots stay null; the rest mirrors the
        // EmailMessage mapping.
        ApplicationDataElement.EmailProperties email = ApplicationDataElement.EmailProperties.createInstance(
                null, null, null,
                EwsToEasMapperKt.convertToEmailString(safe(item::getFrom)),
                null,
                safe(item::getSubject),
                EwsToEasMapperKt.dateToString(safe(item::getDateTimeReceived)),
                null,
                safe(item::getConversationTopic),
                importanceOf(safe(item::getImportance)),
                booleanOf(safe(item::getIsRead)),
                safe(item::getItemClass),
                createCategoriesFrom(item),
                conversationId == null ? null : conversationId.getUniqueId(),
                base64(safe(item::getConversationIndex)),
                createFlagFrom(item),
                null);

        return createApplicationData(email, item);
    }

    /** The body keeps its type: "1" text, "2" HTML. */
    private ApplicationDataElement createApplicationData(ApplicationDataElement.EmailProperties email, Item item) throws Exception {
        // An unreadable body is sent as an empty string with the plain-text type.
        MessageBody body = safe(item::getBody);
        // The helper's result is null-checked next, so the body string is never null.
        String bodyStr = body == null ? "" : MessageBody.getStringFromMessageBody(body);
        if (bodyStr == null) {
            bodyStr = "";
        }
        // Any body type other than HTML, including a missing body, is reported as plain text.
        String bodyType = body != null && body.getBodyType() == BodyType.HTML ? TypeElement.HTML.value() : TypeElement.PLAIN_TEXT.value();
        // Attachments are built from the same item, and are null when it has none.
        return ApplicationDataElement.createInstance(email, bodyStr, bodyType, createAttachmentsFrom(item));
    }

    private Email.MeetingRequestElement createMeetingRequestFrom(MeetingRequest item) throws Exception {
        // The flag is true only when the getter returns TRUE; null or a throwing getter counts as
        // not all-day.
        boolean allDay = Boolean.TRUE.equals(safe(item::getIsAllDayEvent));
        Date originalStart = safe(item::getOriginalStart);
        EmailAddress organizer = safe(item::getOrganizer);

        // The all-day flag drives the start, end and original-start conversions, but the DTStamp
        // is always converted as not all-day. The last argument is the constant "1".
        return Email.MeetingRequestElement.createInstance(
                allDay ? "1" : "0",
                EwsToEasCalendarSyncData.toEasTime(safe(item::getStart), allDay),
                EwsToEasCalendarSyncData.toEasTime(safe(item::getICalDateTimeStamp), false),
                EwsToEasCalendarSyncData.toEasTime(safe(item::getEnd), allDay),
                EwsToEasCalendarSyncData.instanceTypeOf(safe(item::getAppointmentType)),
                safe(item::getLocation),
                EwsToEasMapperKt.convertToEmailString(organizer),
                EwsToEasCalendarSyncData.toEasTime(originalStart, allDay),
                EwsToEasCalendarSyncData.reminderOf(item),
                booleanOf(safe(item::getIsResponseRequested)),
                safe(() -> new EWSRecurrence().createRecurrenceElementFrom(item)),
                EwsToEasCalendarSyncData.sensitivityOf(safe(item::getSensitivity)),
                EwsToEasCalendarSyncData.busyStatusOf(safe(item::getIntendedFreeBusyStatus)),
                EwsToEasCalendarSyncData.createEasTimeZoneFrom(safe(item::getTimeZone),
                        safe(item::getStartTimeZone), safe(item::getEndTimeZone)),
                null,
                safe(item::getICalUid),
                "1");
    }

    /**
     * Any exception while building the flag is printed and turned into null, so the message is
     * still converted without a flag.
     */
    private static Email.FlagElement createFlagFrom(Item item) {
        try {
            // getExtendedProperties is called directly rather than through safe, but the
            // surrounding catch covers it. None is passed as the default status.
            return EWSFlagged.toEasBuild(item.getExtendedProperties(), EWSFlagStatus.None);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Email.CategoriesElement createCategoriesFrom(Item item) {
        // Builds one CategoryElement per category string, keeping their order.
        List<Email.CategoryElement> categories = Lists.newArrayList();
        StringList values = safe(item::getCategories);
        if (values != null) {
            for (String value : values) {
                categories.add(Email.CategoryElement.createInstance(value));
            }
        }
        // Unreadable or empty categories give null rather than an empty Categories element.
        return categories.isEmpty() ? null : Email.CategoriesElement.createInstance(categories.toArray(new Email.CategoryElement[0]));
    }

    /** RFC 822 address list, or null when there is no address. */
    private static String toAddressList(EmailAddressCollection addresses) {
        // A collection that could not be read gives null.
        if (addresses == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (EmailAddress address : addresses) {
            // Addresses that convert to null are skipped, and the separator goes only between kept
            // values. For example, three addresses with a null middle one give "a, c".
            String value = EwsToEasMapperKt.convertToEmailString(address);
            if (value != null) {
                sb.append(sb.length() > 0 ? ", " : "").append(value);
            }
        }
        // An empty collection, or one whose addresses all convert to null, gives null rather than
        // "".
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String importanceOf(Importance importance) {
        if (importance == null) {
            return null;
        }
        // Low maps to "0", High to "2", and Normal or any other value to "1".
        return importance == Importance.Low ? "0" : importance == Importance.High ? "2" : "1";
    }

    static String booleanOf(Boolean value) {
        // TRUE maps to "1", FALSE to "0", and null stays null.
        return value == null ? null : value ? "1" : "0";
    }

    private static String base64(byte[] bytes) {
        // NO_WRAP keeps the encoded conversation index on one line with no line breaks.
        return bytes == null ? null : Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * The item's attachments, each with the file reference that packs the
     * item id and the attachment id; null when there is none.
     */
    static AttachmentsElement createAttachmentsFrom(Item item) {
        // Both reads go through safe, so a failure makes them null and leads to the early return.
        AttachmentCollection attachments = safe(item::getAttachments);
        ItemId itemId = safe(item::getId);
        // Without an item id no file reference can be built, so the item then reports no
        // attachments at all.
        if (attachments == null || attachments.getCount() == 0 || itemId == null) {
            return null;
        }
        List<AttachmentElement> result = Lists.newArrayList();
        // Size and inline state are read through safe and become null when they fail; name,
        // content id and location are read directly.
        for (Attachment att : attachments) {
            Integer size = safe(att::getSize);
            Boolean inline = safe(att::getIsInline);
            // An ItemAttachment gets method "5" and any other attachment "1". The size is sent as
            // a decimal string.
            result.add(AttachmentElement.createInstance(att.getName(),
                    new EWSAttachmentUtils.FileReference().build(itemId.getUniqueId(), att.getId()),
                    att instanceof ItemAttachment ? "5" : "1",
                    size == null ? null : String.valueOf(size),
                    att.getContentId(), att.getContentLocation(), booleanOf(inline)));
        }
        return AttachmentsElement.createInstance(result.toArray(new AttachmentElement[0]));
    }

    /** Adds to each response for a stored item the data the server gave it (see createStoredDataFrom). */
    static AddElement[] withStoredData(AddElement[] responses, List<EWSStoredParam> params) {
        // A null response array is returned as null. Responses with no matching param keep the
        // application data the delegate gave them.
        if (responses != null) {
            for (AddElement response : responses) {
                EWSStoredParam param = findStored(params, response.mServerId);
                if (param != null) {
                    // Replaces whatever application data the delegate set on this response.
                    response.mApplicationData = createStoredDataFrom(param);
                }
            }
        }
        return responses;
    }

    /**
     * Follows the same rules as the AddElement overload, applied to update responses.
     */
    static ChangeElement[] withStoredData(ChangeElement[] responses, List<EWSStoredParam> params) {
        if (responses != null) {
            for (ChangeElement response : responses) {
                EWSStoredParam param = findStored(params, response.mServerId);
                if (param != null) {
                    response.mApplicationData = createStoredDataFrom(param);
                }
            }
        }
        return responses;
    }

    /**
     * Returns the first param whose item id equals the server id's value. A null list or server id
     * gives null.
     */
    private static EWSStoredParam findStored(List<EWSStoredParam> params, StringElement serverId) {
        if (params != null && serverId != null) {
            for (EWSStoredParam param : params) {
                if (serverId.value().equals(param.getItemId())) {
                    return param;
                }
            }
        }
        return null;
    }

    /**
     * The iCal UID (appointments), the conversation (mails) and the stored attachments, whose
     * ContentLocation is the client id of the local attachment; null when there is nothing.
     */
    private static ApplicationDataElement createStoredDataFrom(EWSStoredParam param) {
        AttachmentsElement attachments = null;
        EWSAttachmentParam[] stored = param.getAttachments();
        // An empty attachment array is treated the same as null.
        if (stored != null && stored.length > 0) {
            AttachmentElement[] elements = new AttachmentElement[stored.length];
            for (int i = 0; i < stored.length; i++) {
                // Only the file reference and, in the content-location slot, the client id are
                // set.
                elements[i] = AttachmentElement.createInstance(null, stored[i].getFileReference(), null, null,
                        null, stored[i].getClientId(), null);
            }
            attachments = AttachmentsElement.createInstance(elements);
        }

        // Appointment params are checked first and get calendar properties, with the UID in the
        // seventh slot.
        if (param instanceof EWSAppointmentStoredParam) {
            String uid = ((EWSAppointmentStoredParam) param).getICalUid();
            // With neither a UID nor attachments there is nothing to add, so the response keeps
            // its existing data.
            if (uid == null && attachments == null) {
                return null;
            }
            ApplicationDataElement.CalendarProperties calendar = ApplicationDataElement.CalendarProperties.createInstance(
                    null, null, null, null, null, null, uid, null, null, null, null, null, null, null,
                    null, null, null, null, null, null);
            return ApplicationDataElement.createInstance(calendar, null, null, attachments);
        }

        // A param that is neither an appointment nor an email leaves email null and relies on
        // attachments alone.
        ApplicationDataElement.EmailProperties email = null;
        if (param instanceof EWSEmailStoredParam) {
            EWSEmailStoredParam emailParam = (EWSEmailStoredParam) param;
            ConversationId conversationId = emailParam.getConversationId();
            // Only the conversation id and the Base64 conversation index are set. The properties
            // object is non-null even when both are null, so an email param always yields
            // application data.
            email = ApplicationDataElement.EmailProperties.createInstance(null, null, null, null, null, null, null,
                    null, null, null, null, null, null, conversationId == null ? null : conversationId.getUniqueId(),
                    base64(emailParam.getConversationIndex()), null, null);
        }
        // Reached only by params of other types that have no stored attachments.
        if (email == null && attachments == null) {
            return null;
        }
        return ApplicationDataElement.createInstance(email, null, null, attachments);
    }

    /** A getter that may throw (a property that was not loaded). */
    interface Getter<T> {
        T get() throws Exception;
    }

    /** The value, or null when the getter throws. */
    static <T> T safe(Getter<T> getter) {
        // Catches every Exception, runtime ones included, so callers cannot tell a failing getter
        // from a real null value.
        try {
            return getter.get();
        } catch (Exception e) {
            return null;
        }
    }
}
