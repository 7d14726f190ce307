/*
 * Pushes a batch of local changes for one Exchange folder to the server through EWS, in the order
 * updates, deletes, adds, as described by an EWSTaskRequestParam. run() sets the shared service to
 * the device time zone, splits update and add params into plain items and meetings (appointments
 * with at least one attendee), and sends each group with its own invitation mode, while deletes go
 * as a single group. Each server step first tries a batch call and, when that call throws, repeats
 * the work one item at a time. The adapter is told about bound items, occurrence deletions and
 * completed update ids along the way. Per-phase outcomes are merged into one
 * UpSyncFolderItemResult that the caller reads through getResult().
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSItemUtils;
import com.brivirix.hd3.api.ews.exception.EWSAddAndUpdateException;
import com.brivirix.hd3.api.ews.extension.EWSAttendeeCollectionExtensionKt;
import com.brivirix.hd3.api.ews.task.adapter.AbstractEWSSyncAdapter;
import com.brivirix.hd3.api.ews.task.model.EWSAppointmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSAppointmentStoredParam;
import com.brivirix.hd3.api.ews.task.model.EWSAttachmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSContactParam;
import com.brivirix.hd3.api.ews.task.model.EWSEmailParam;
import com.brivirix.hd3.api.ews.task.model.EWSEmailStoredParam;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSNoteParam;
import com.brivirix.hd3.api.ews.task.model.EWSOccurrenceParam;
import com.brivirix.hd3.api.ews.task.model.EWSStoredParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;
import com.brivirix.hd3.api.ews.task.model.EWSTodoParam;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.LegacyFreeBusyStatus;
import microsoft.exchange.webservices.data.core.enumeration.property.MeetingResponseType;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.enumeration.service.ConflictResolutionMode;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.enumeration.service.MessageDisposition;
import microsoft.exchange.webservices.data.core.enumeration.service.SendCancellationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsMode;
import microsoft.exchange.webservices.data.core.enumeration.service.SendInvitationsOrCancellationsMode;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.Appointment;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.Attendee;
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection;
import microsoft.exchange.webservices.data.property.complex.ConversationId;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.property.complex.recurrence.pattern.Recurrence;
import microsoft.exchange.webservices.data.property.complex.time.OlsonTimeZoneDefinition;
import microsoft.exchange.webservices.data.property.complex.time.TimeZoneDefinition;

import org.joda.time.DateTime;

import so.rework.app.desktop.BuildConfig;

/**
 * A one-shot EWSTask: every input is fixed in the constructor, run() does all the server work, and
 * the single result object collects what each phase reports.
 */
public class EWSTaskUpSyncFolderItems extends EWSTask {

    private static final String TAG = "EWSTaskUpSync";

    /**
     * Copied into the result unchanged; this task does not otherwise read it.
     */
    private final String syncState;

    /**
     * Exchange folder id string. It is used to locate recurrence occurrences, as the parent
     * FolderId for updates and as the target for batch updates; the add phase receives it as
     * collectionId.
     */
    private final String folderId;

    /**
     * Per-class hooks: it is told about bound items before updates, decides which deletions it
     * handles itself, supplies the property set for binding added items, and receives completed
     * update ids.
     */
    private final AbstractEWSSyncAdapter adapter;

    /**
     * Selects the property set, conflict and send modes, delete mode, attachment handling and
     * stored-param type throughout the task.
     */
    private final EWSClassType classType;

    /**
     * Taken from mailbox.getId(), not from folderId. It is the key handed to the adapter for
     * occurrence deletion and change-key updates.
     */
    private final long folderRawId;

    private final MailboxEntity mailbox;

    private final EWSTaskRequestParam requestParam;

    /**
     * Captured once here and passed to email builds; the delete phase reads the mailbox permission
     * again instead of using this field.
     */
    private final NxFolderPermission permission;

    /**
     * Replaced in the constructor, so the instance seen by getResult() already holds syncState and
     * folderId before run() starts.
     */
    private UpSyncFolderItemResult taskResult = new UpSyncFolderItemResult();

    /**
     * mailbox must not be null, because its id and permission are read here.
     */
    public EWSTaskUpSyncFolderItems(final Context context,
                                    final DomainFactory domainFactory,
                                    final AbstractEWSSyncAdapter adapter,
                                    final EWSClassType classType,
                                    final String syncState, final MailboxEntity mailbox,
                                    final String folderId, final EWSTaskRequestParam requestParam) {
        super(context, domainFactory);

        // The raw id comes from the mailbox entity, so every adapter call in this task is keyed by
        // the mailbox id.
        this.folderRawId = mailbox.getId();
        this.mailbox = mailbox;
        this.adapter = adapter;
        this.classType = classType;
        this.syncState = syncState;
        this.folderId = folderId;
        this.requestParam = requestParam;
        this.permission = mailbox.getPermission();

        this.taskResult = new UpSyncFolderItemResult();
        this.taskResult.setSyncState(this.syncState);
        this.taskResult.setFolderId(folderId);
    }

    /**
     * The phases run in a fixed order: updates are sent first, then deletes, then adds. Each phase
     * writes into its own partial result, and those partial results are merged into taskResult.
     */
    @Override
    public void run() {
        // Gives the shared service the device's default zone. createOrUpdateItemFrom also uses the
        // same default zone for appointment start and end, so both agree.
        final OlsonTimeZoneDefinition localTimeZone = new OlsonTimeZoneDefinition(TimeZone.getDefault());
        this.service.setTimeZoneDefinition(localTimeZone);

        List<EWSItemParam> normalParams = Lists.newArrayList();
        List<EWSItemParam> meetingParams = Lists.newArrayList();

        // The lists are freshly created, so these clears change nothing. The later clears matter
        // because the same two lists are reused for the add phase.
        normalParams.clear();
        meetingParams.clear();
        // For appointments this sends meetings and plain events to separate lists. Every other
        // class ends up entirely in normalParams, which leaves meetingParams empty, and the empty
        // call then returns at once.
        classifyParams(classType, requestParam.getUpdateParams(), normalParams, meetingParams);

        UpSyncUpdateItemResult updateNormalResult = new UpSyncUpdateItemResult();
        UpSyncUpdateItemResult updateMeetingResult = new UpSyncUpdateItemResult();

        // Plain items are updated without mail. Meetings go out with SendToAllAndSaveCopy, so
        // attendees are told of the change and a copy is kept.
        executeUpSyncUpdate(this.service, updateNormalResult, classType, folderId, normalParams, SendInvitationsOrCancellationsMode.SendToNone);
        executeUpSyncUpdate(this.service, updateMeetingResult, classType, folderId, meetingParams, SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy);
        // The merge puts normal results before meeting results in both the success and failed
        // lists.
        taskResult.setUpSyncUpdateItemResult(new UpSyncUpdateItemResult(updateNormalResult, updateMeetingResult));
        // Deletes are not split by meeting status. This phase writes its failures straight into
        // the top-level result instead of a partial result.
        executeUpSyncDelete(this.service, this.taskResult, classType, requestParam.getDeleteParams());

        normalParams.clear();
        meetingParams.clear();
        classifyParams(classType, requestParam.getAddParams(), normalParams, meetingParams);

        UpSyncAddItemResult addNormalResult = new UpSyncAddItemResult();
        UpSyncAddItemResult addMeetingResult = new UpSyncAddItemResult();

        // New plain items are saved without invitations. New meetings are sent to all attendees,
        // with a copy saved.
        executeUpSyncAdd(this.service, addNormalResult, classType, folderId, normalParams, SendInvitationsMode.SendToNone);
        executeUpSyncAdd(this.service, addMeetingResult, classType, folderId, meetingParams, SendInvitationsMode.SendToAllAndSaveCopy);
        taskResult.setUpSyncAddItemResult(new UpSyncAddItemResult(addNormalResult, addMeetingResult));

        // The top-level code and exception are set to 0 and null at the end of every completed
        // run, whatever the phases recorded. Phase exceptions stay only in the merged partial
        // results. If run() throws before reaching here, the default code set in the result class
        // remains.
        this.taskResult.setErrorCode(0);
        this.taskResult.setException(null);
    }

    @Override
    public EWSTaskResult getResult() {
        return this.taskResult;
    }

    /**
     * Updates existing server items. It resolves each param to a server ItemId, binds those items,
     * applies the param's fields onto the bound objects, sends items without attachment changes as
     * a batch and the rest one by one, then reports failures per param and successes only for
     * items whose added attachments were matched on the server.
     */
    private void executeUpSyncUpdate(final ExchangeService service,
                                     final UpSyncUpdateItemResult taskResult,
                                     final EWSClassType classType,
                                     final String folderId,
                                     final List<EWSItemParam> itemParams,
                                     final SendInvitationsOrCancellationsMode sendInvitationsOrCancellationsMode) {

        // A null list is logged as size 0, so this line cannot throw on null input.
        LogTimber.tag(TAG).v(" executeUpSyncUpdate(%s, %d, %s)", classType, itemParams == null ? 0 : itemParams.size(), sendInvitationsOrCancellationsMode);

        // Only exception is updated below; errorCode keeps the value 0 and is written back as is.
        int errorCode = 0;
        Exception exception = null;

        // The empty case leaves updateSuccess and updateFailed null. The merge constructor skips
        // null lists, so the merged lists are still non-null.
        if (itemParams == null || itemParams.isEmpty()) {
            LogTimber.tag(TAG).v("request is empty.");
            taskResult.setErrorCode(errorCode);
            taskResult.setException(exception);
            return;
        }

        // collectSyncItems maps the server unique id (the occurrence id for a recurring instance)
        // to its param, so that ids coming back from bind and update calls can be traced to the
        // local change. clientIdsMap maps the same ids to the client ids of attachments being
        // added.
        final ArrayList<ItemId> itemIds = new ArrayList<>();
        final HashMap<String, EWSItemParam> collectSyncItems = new HashMap<>();
        final ArrayList<EWSIdParam> failedItems = new ArrayList<>();
        HashMap<String, List<String>> clientIdsMap = new HashMap<>();

        for (EWSItemParam p : itemParams) {
            try {
                LogTimber.tag(TAG).v("!!! UPDATE !!! %s, %s", p.getItemId(), p.getOriginalStart());
                // An empty original start means a single item or the series itself, which is
                // addressed by its own id. Otherwise the instance is looked up in the folder.
                // Example: a param with item id A and an original start resolves to occurrence id
                // B, so B is bound and the key B maps back to the param for A.
                if (TextUtils.isEmpty(p.getOriginalStart())) {
                    itemIds.add(new ItemId(p.getItemId()));
                    collectSyncItems.put(p.getItemId(), p);
                } else {
                    ItemId occurrenceId = EWSItemUtils.findOccurrence(service, folderId, p.getItemId(), p.getOriginalStart());
                    if (occurrenceId != null) {
                        itemIds.add(occurrenceId);
                        collectSyncItems.put(occurrenceId.getUniqueId(), p);
                    } else {
                        // real item 을 찾을 수 없다면, 이 항목은 업데이트 실패 처리한다.
                        failedItems.add(new EWSOccurrenceParam(p.getItemId(), p.getChangeKey(), p.getOriginalStart()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A lookup error marks this param failed but does not stop the loop. The failure
                // entry keeps the param's item id, change key and original start, so the caller
                // can match it to the local record.
                failedItems.add(new EWSOccurrenceParam(p.getItemId(), p.getChangeKey(), p.getOriginalStart()));
                exception = e;
            }
        }

        // These defaults apply to appointments: conflicts are auto-resolved and the update is sent
        // with a saved copy. Contacts and every other class overwrite server values and are saved
        // only, with no message sent.
        ConflictResolutionMode conflictMode = ConflictResolutionMode.AutoResolve;
        MessageDisposition sendMode = MessageDisposition.SendAndSaveCopy;
        PropertySet propSet = null;

        // Appointments and contacts are bound with all first-class properties. Other classes bind
        // only the Id and fall back to first-class properties if building that smaller set throws.
        if (classType == EWSClassType.IPFAppointment) {
            propSet = PropertySet.FirstClassProperties;
        } else if (classType == EWSClassType.IPFContacts) {
            propSet = PropertySet.FirstClassProperties;

            conflictMode = ConflictResolutionMode.AlwaysOverwrite;
            sendMode = MessageDisposition.SaveOnly;
        } else {
            conflictMode = ConflictResolutionMode.AlwaysOverwrite;
            sendMode = MessageDisposition.SaveOnly;
            try {
                propSet = new PropertySet();
                propSet.add(ItemSchema.Id);
            } catch (Exception e) {
                e.printStackTrace();
                propSet = PropertySet.FirstClassProperties;
            }
        }

        ArrayList<Item> bindItems;
        try {
            // If the batch bind throws, each id is bound on its own. An id that still fails is
            // traced back through collectSyncItems and recorded as failed, and binding goes on
            // with the rest.
            bindItems = EWSItemUtils.batchBindToItems(service, itemIds, propSet, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");

            bindItems = new ArrayList<>();
            for (ItemId id : itemIds) {
                try {
                    Item bindItem = EWSItemUtils.bindOneItem(service, classType, id, propSet);
                    bindItems.add(bindItem);
                } catch (Exception bindException) {
                    bindException.printStackTrace();
                    LogTimber.tag(TAG).v("unrecoverable exception. skip it.");
                    final EWSItemParam itemParam = collectSyncItems.get(id.getUniqueId());
                    if (itemParam != null) {
                        failedItems.add(new EWSOccurrenceParam(itemParam.getItemId(), itemParam.getChangeKey(), itemParam.getOriginalStart()));
                    }
                    exception = bindException;
                }
            }
        }

        // 바인드된 항목을 SyncAdapter 에게 알려준다.
        adapter.prepareUpSync(service, collectSyncItems, bindItems);

        // Items without attachment changes can share one batch update. Items with attachment
        // changes are updated one at a time after that batch.
        ArrayList<Item> syncItems = new ArrayList<>();
        ArrayList<Item> syncItemsWithAttachment = new ArrayList<>();

        if (bindItems != null) {
            FolderId parentFolderId = null;
            try {
                parentFolderId = new FolderId(folderId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (Item item : bindItems) {
                try {
                    // The bound item's unique id must equal the key stored earlier, otherwise p is
                    // null. For appointments that null reaches the instanceof checks and ends in
                    // the unsupported-type branch.
                    EWSItemParam p = collectSyncItems.get(item.getId().getUniqueId());
                    // A null return means the class is not supported for update. Such an item is
                    // skipped and appears in neither the success nor the failed list.
                    Item savedItem = updateItem(service, classType, parentFolderId, item, p);
                    if (savedItem == null) {
                        continue;
                    }

                    // The bound item is queued, and the builder's changes are applied to it. For
                    // appointments the builder returns that same object.
                    if (hasAttachment(classType, p)) {
                        syncItemsWithAttachment.add(item);
                        EWSAttachmentParam[] addAttachments = p.getAddAttachments();
                        if (addAttachments != null) {
                            // Records the client ids of attachments being added, keyed by the
                            // saved item's id, so that server attachments can be matched by
                            // content location after the update. An item that only deletes
                            // attachments gets no entry here and so produces no success entry
                            // later.
                            List<String> savedClientIds = Lists.newArrayList();
                            for (EWSAttachmentParam ap : addAttachments) {
                                savedClientIds.add(ap.getClientId());
                            }

                            clientIdsMap.put(savedItem.getId().getUniqueId(), savedClientIds);
                        }
                    } else {
                        syncItems.add(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
                }
            }
        }

        // completeItems starts empty. If the batch call throws before returning, that empty list
        // is the one the one-by-one fallback fills.
        List<String> batchFailedItems = Lists.newArrayList();
        List<ItemId> completeItems = Lists.newArrayList();

        try {
            completeItems = EWSItemUtils.batchUpdateItems(service, syncItems, folderId, batchFailedItems, conflictMode, sendMode, sendInvitationsOrCancellationsMode);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");

            // After a throw the batch's partial results are unknown, so the failed-id list is
            // rebuilt from the one-by-one attempts only.
            batchFailedItems = new ArrayList<>();
            for (Item item : syncItems) {
                try {
                    ItemId completeId = EWSItemUtils.updateOneItem(classType, item, sendInvitationsOrCancellationsMode);
                    completeItems.add(completeId);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogTimber.tag(TAG).v("unrecoverable exception. skip it.");
                    exception = ex;

                    // getId() can itself throw, so recording the failed id has its own guard. If
                    // it throws, the item is not listed as failed and only the exception is kept.
                    try {
                        batchFailedItems.add(item.getId().getUniqueId());
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                        exception = ex2;
                    }
                }
            }
        }

        // Attachment items are always updated individually and their ids are not added to
        // completeItems. Their success is reported through updateSuccess instead of the change-key
        // call at the end.
        for (Item item : syncItemsWithAttachment) {
            LogTimber.tag(TAG).v("attachment item update !");
            try {
                EWSItemUtils.updateOneItem(classType, item, sendInvitationsOrCancellationsMode);
            } catch (Exception ex) {
                ex.printStackTrace();

                LogTimber.tag(TAG).v("unrecoverable exception. skip it.");
                exception = ex;

                try {
                    batchFailedItems.add(item.getId().getUniqueId());
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                    exception = ex2;
                }
            }
        }

        // Failed server ids are turned back into params. An id with no matching param is dropped
        // without a record.
        for (String failedId : batchFailedItems) {
            final EWSItemParam param = collectSyncItems.get(failedId);
            if (param == null) {
                continue;
            }
            failedItems.add(new EWSOccurrenceParam(param.getItemId(), param.getChangeKey(), param.getOriginalStart()));
        }

        // SyncAdapter 에게 성공 결과를 넘겨준다.
        ArrayList<EWSStoredParam> successItems = new ArrayList<>();
        // Only items queued with added attachments can pass the checks below. Updates without
        // attachments never appear in updateSuccess and reach the adapter only through
        // completeItems.
        if (!bindItems.isEmpty()) {
            for (Item bindItem : bindItems) {
                try {
                    final String itemId = bindItem.getId().getUniqueId();

                    if (batchFailedItems.contains(itemId)) {
                        // batch update 실패한 항목은 이미 failedItems 에 추가되었으므로, 현재 이 루프에서는 skip
                        continue;
                    }

                    List<String> ids = clientIdsMap.get(itemId);
                    if (ids == null || ids.isEmpty()) {
                        // 첨부 파일이 없는 item 은 pass
                        continue;
                    }

                    // Attachments are read from the same bound Item object that was just updated.
                    AttachmentCollection attachments = bindItem.getAttachments();
                    if (attachments == null || attachments.getCount() <= 0) {
                        continue;
                    }

                    EWSItemParam itemParam = collectSyncItems.get(itemId);
                    if (itemParam == null) {
                        continue;
                    }
                    String paramItemId = itemParam.getItemId();
                    String paramChangeKey = itemParam.getChangeKey();
                    EWSStoredParam ewsStoredParam = null;

                    // The stored param carries the local param's item id and change key, not
                    // values read back from the server. Appointments also keep the original start,
                    // so an occurrence can be matched, and emails get no conversation data.
                    if (classType == EWSClassType.IPFAppointment) {
                        final EWSAppointmentStoredParam saveParam = new EWSAppointmentStoredParam(paramItemId, paramChangeKey);
                        saveParam.setOriginalStart(itemParam.getOriginalStart());
                        ewsStoredParam = saveParam;

                    } else if (classType == EWSClassType.IPFEmail) {
                        ewsStoredParam = new EWSEmailStoredParam(paramItemId, paramChangeKey, null, null);
                    } else {
                        ewsStoredParam = new EWSStoredParam(paramItemId, paramChangeKey);
                    }

                    // 첨부파일이 포함된 항목은 첨부파일을 추가한 이후에 Exchange 서버 업데이트 시키고,
                    // 해당 Item 의 첨부파일 Id와 ClientId 를 로컬 첨부파일에 업데이트 시킨다.
                    List<Attachment> attList = attachments.getItems();
                    List<EWSAttachmentParam> attParams = Lists.newArrayList();

                    for (Attachment attachment : attList) {
                        // An attachment is matched to a local one when its content location is among
                        // the client ids recorded for this item, as on add. Unmatched attachments are
                        // ignored, and an item with no matches adds no success entry.
                        final String clientId = attachment.getContentLocation();
                        List<String> clientIds = clientIdsMap.get(itemId);
                        boolean isSaved = (clientIds == null) ? false : clientIds.contains(clientId);
                        if (isSaved) {
                            // The owner's id is the parent item id stored with each matched
                            // attachment.
                            String parentItemId = attachment.getOwner().getId().getUniqueId();
                            String attachmentId = attachment.getId();
                            EWSAttachmentParam attParam = new EWSAttachmentParam(clientId, parentItemId, attachmentId);
                            attParams.add(attParam);
                        }
                    }

                    // If no attachment matched a recorded client id, this item gets no success
                    // entry, though it is not marked failed.
                    if (!attParams.isEmpty()) {
                        ewsStoredParam.setAttachments(attParams.toArray(new EWSAttachmentParam[0]));
                        successItems.add(ewsStoredParam);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    exception = e;
                }
            }

        }

        taskResult.setErrorCode(errorCode);
        taskResult.setException(exception);

        taskResult.setUpdateSuccess(successItems);
        taskResult.setUpdateFailed(failedItems);

        // Only ids that completed through the batch or the one-by-one text update reach the
        // adapter here; attachment items are not included.
        adapter.updateChangeKey(folderRawId, completeItems);
    }

    /**
     * Dispatch below is by the param's runtime type. This check only rejects classes outside the
     * five supported ones, for which it returns null.
     */
    private Item updateItem(final ExchangeService service,
                            final EWSClassType classType,
                            final FolderId folderId,
                            final Item item,
                            final EWSItemParam p) throws Exception {

        if (classType == EWSClassType.IPFAppointment
                || classType == EWSClassType.IPFEmail
                || classType == EWSClassType.IPFContacts
                || classType == EWSClassType.IPFTasks
                || classType == EWSClassType.IPFNotes) {

            return createOrUpdateItemFrom(service, folderId, p, item);

        } else {
            LogTimber.tag(TAG).v("%s update not supported", classType);
            return null;
        }

    }


    /**
     * With originItem null, a new unsaved item is built (the add path). Otherwise the fields are
     * written onto the bound server item, which is then returned. Any other param type ends in
     * NPDebug.shouldNotBeHere().
     */
    private Item createOrUpdateItemFrom(final ExchangeService service,
                                        final FolderId folderId,
                                        final EWSItemParam param,
                                        final Item originItem) throws Exception {

        if (param instanceof EWSAppointmentParam) {
            EWSAppointmentParam p = (EWSAppointmentParam) param;

            // On update the bound item must really be an Appointment, or this cast throws and the
            // caller records the exception.
            Appointment appointment = (originItem == null) ? new Appointment(service) : (Appointment) originItem;

            final Sensitivity sensitivity = p.getSensitivity();
            final StringList categories = p.getCategories();
            final LegacyFreeBusyStatus busyStatus = p.getBusyStatus();
            final Integer reminderMinutes = p.getReminderMinutesBeforeStart();

            // A new appointment defaults to Normal sensitivity. An existing one keeps its server
            // value when the param has none.
            if (originItem == null) {
                appointment.setSensitivity((sensitivity == null) ? Sensitivity.Normal : sensitivity);
            } else {
                if (sensitivity != null) {
                    appointment.setSensitivity(sensitivity);
                }
            }

            // Categories are always written, even when null, unlike sensitivity and busy status,
            // which are written only when present.
            appointment.setCategories(categories);

            if (busyStatus != null) {
                appointment.setLegacyFreeBusyStatus(busyStatus);
            }

            // A null or -1 value turns the reminder off, and a positive value turns it on with
            // that lead time. Example: 15 gives a reminder 15 minutes before start, while 0 or any
            // other negative value leaves the reminder settings as they are.
            if (reminderMinutes == null || reminderMinutes == -1) {
                appointment.setIsReminderSet(false);
            } else {
                if (reminderMinutes > 0) {
                    appointment.setIsReminderSet(true);
                    appointment.setReminderMinutesBeforeStart(reminderMinutes);
                }
            }

            // 서버 항목이 초대받은 회의 항목이면 나머지 속성은 업데이트하지 않는다.
            if (isSyncedInvitedAppointment(originItem)) {
                // 모든 업데이트한 속성 반환.
                return appointment;
            }

            // Reached for new items, non-meetings and meetings this mailbox organizes. For invited
            // meetings only the sensitivity, categories, busy status and reminder above are
            // applied.
            final String subject = p.getSubject();
            final String body = p.getBody();
            final BodyType bodyType = p.getBodyType();

            appointment.setSubject(subject);
            // The body is always replaced using the param's type and text, even when they are
            // null.
            appointment.setBody(new MessageBody(bodyType, body));

            final Boolean isAllDayEvent = p.isAllDayEvent();
            final DateTime startTime = p.getStartTime();
            final DateTime endTime = p.getEndTime();
            final String location = p.getLocation();

            final Attendee[] required = p.getRequiredAttendees();
            final Attendee[] optional = p.getOptionalAttendees();
            final Attendee[] resources = p.getResources();

            final Boolean responseRequested = p.isResponseRequested();
            final Boolean allowNewTimeProposal = p.isAllowNewTimeProposal();
            final Recurrence recurrence = p.getRecurrence();
            final EWSAttachmentParam[] addAttachments = p.getAddAttachments();
            final EWSAttachmentParam[] deleteAttachments = p.getDeleteAttachments();

            // Built from the same device default zone that run() set on the service. Each end gets
            // the zone only when that end is given.
            final TimeZone defaultTimeZone = TimeZone.getDefault();
            final TimeZoneDefinition timeZoneDefinition  = new OlsonTimeZoneDefinition(defaultTimeZone);
            LogTimber.tag(TAG).v("TimeZone : %s", timeZoneDefinition.getId());

            if (startTime != null) {
                appointment.setStartTimeZone(timeZoneDefinition);
            }

            if (endTime != null) {
                appointment.setEndTimeZone(timeZoneDefinition);
            }

            LogTimber.tag(TAG).v("EWS Date : %s ~ %s", startTime, endTime);

            // A null all-day flag leaves the server value unchanged.
            if (isAllDayEvent != null) {
                appointment.setIsAllDayEvent(isAllDayEvent);
            }

            // Start and end are always written, and a missing time is written as null.
            appointment.setStart(startTime == null ? null : startTime.toDate());
            appointment.setEnd(endTime == null ? null : endTime.toDate());

            appointment.setLocation(location);

            // A null array leaves that attendee list untouched, while an empty array clears it,
            // because setupAttendee replaces the list's whole contents.
            if (required != null) {
                setupAttendee(required, appointment.getRequiredAttendees());
            }

            if (optional != null) {
                setupAttendee(optional, appointment.getOptionalAttendees());
            }

            if (resources != null) {
                setupAttendee(resources, appointment.getResources());
            }

            // The response and new-time-proposal flags are written when any attendee array is
            // present, even an empty one, and can be null.
            if (required != null || optional != null || resources != null) {
                appointment.setIsResponseRequested(responseRequested);
                appointment.setAllowNewTimeProposal(allowNewTimeProposal);
            }

            // 반복일 경우...
            if (recurrence != null) {
                // An existing recurrence is kept when the param has none; this path never removes
                // a recurrence.
                appointment.setRecurrence(recurrence);
            }

            // 첨부 파일 추가 / 삭제 / 변경
            EWSAttachmentAddOrDelete attAction = new EWSAttachmentAddOrDelete(context, factory.getFileManager());
            // The original item is passed along with the edited appointment, so the helper can
            // tell a new item from an existing one.
            attAction.attachmentAddOrDelete(param, originItem, appointment, addAttachments, deleteAttachments);

            // 모든 업데이트한 속성 반환.
            return appointment;

        } else if (param instanceof EWSEmailParam) {
            EWSEmailParam p = (EWSEmailParam) param;
            // Email builds are the only ones that also receive the file manager, the context and
            // the mailbox permission captured at construction.
            return p.toBuild(context, this.factory.getFileManager(), service, originItem, this.permission);

        } else if (param instanceof EWSContactParam) {
            EWSContactParam p = (EWSContactParam) param;
            return p.toBuild(service, originItem);

        } else if (param instanceof EWSTodoParam) {
            EWSTodoParam p = (EWSTodoParam) param;
            // Task builds are the only ones given the parent FolderId, which may be null when its
            // id could not be parsed.
            return p.toBuild(service, folderId, originItem);

        } else if (param instanceof EWSNoteParam) {
            EWSNoteParam p = (EWSNoteParam) param;
            return p.toBuild(service, originItem);

        } else {
            throw NPDebug.shouldNotBeHere();
        }
    }

    /**
     * Makes dest hold exactly the entries in src. Example: two attendees in src leave dest with
     * those two, in order, and an empty src leaves dest empty. A null dest is skipped, and src
     * must not be null.
     */
    private void setupAttendee(Attendee[] src, AttendeeCollection dest) {
        if (dest == null) {
            return;
        }
        if (src.length > 0) {
            dest.clear();
            for (Attendee attendee : src) {
                dest.add(attendee);
            }
        } else {
            dest.clear();
        }
    }


    /**
     * Deletes server items. Each param is resolved to an ItemId as in the update phase, occurrence
     * masters picked out by the adapter are deleted separately, and the rest go in one batch with
     * a one-by-one fallback. Failed params end in deleteFailed. run() passes the classType field
     * as klass, so both name the same class.
     */
    private void executeUpSyncDelete(final ExchangeService service,
                                     final UpSyncFolderItemResult taskResult,
                                     final EWSClassType klass, final List<EWSIdParam> itemParams) {

        LogTimber.tag(TAG).v("!!! executeUpSyncDelete() !!!");
        // With no deletions, deleteFailed stays null on the result.
        if (itemParams == null || itemParams.isEmpty()) {
            LogTimber.tag(TAG).v("request is empty.");
            return;
        }

        List<ItemId> itemIds = new ArrayList<>();
        HashMap<String, EWSIdParam> collectSyncItems = new HashMap<>();
        final ArrayList<EWSIdParam> failedItems = new ArrayList<>();

        for (EWSIdParam p : itemParams) {
            // Only occurrence params can name a single instance of a series. Other params are
            // deleted by item id. Failure entries reuse the incoming param objects.
            if (p instanceof EWSOccurrenceParam) {
                EWSOccurrenceParam itemParam = (EWSOccurrenceParam) p;
                try {
                    LogTimber.tag(TAG).v("!!! DELETE !!! %s, %s", itemParam.getItemId(), itemParam.getOriginalStart());
                    if (TextUtils.isEmpty(itemParam.getOriginalStart())) {
                        // normal event - just delete
                        itemIds.add(new ItemId(itemParam.getItemId()));
                        collectSyncItems.put(itemParam.getItemId(), itemParam);
                    } else {
                        // repeat event - search and delete
                        ItemId occurrenceId = EWSItemUtils.findOccurrence(service, folderId, itemParam.getItemId(), itemParam.getOriginalStart());
                        if (occurrenceId != null) {
                            itemIds.add(occurrenceId);
                            collectSyncItems.put(occurrenceId.getUniqueId(), itemParam);
                        } else {
                            // real item 을 찾을 수 없다면, 이 항목은 삭제 실패 처리한다.
                            failedItems.add(itemParam);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failedItems.add(itemParam);
                }
            } else {
                try {
                    itemIds.add(new ItemId(p.getItemId()));
                    collectSyncItems.put(p.getItemId(), p);
                } catch (Exception e) {
                    e.printStackTrace();
                    failedItems.add(p);
                }
            }
        }

        // SyncAdapter 에서 Occurrence Master Item 전처리를 한다.
        List<ItemId> occurrenceItems = adapter.createOccurrenceDeleteItems(folderRawId, itemIds);
        // Ids the adapter returns are removed from the batch and handled by the adapter. Any it
        // reports as not deleted are added to the failures.
        if (occurrenceItems != null) {
            // occurrence master 아이템은 별도로 삭제한다.
            itemIds.removeAll(occurrenceItems);
            List<EWSIdParam> tmpIds = adapter.deleteOccurrenceItem(service, occurrenceItems);
            if (tmpIds != null && !tmpIds.isEmpty()) {
                failedItems.addAll(tmpIds);
            }
        }

        ArrayList<String> batchFailedIds = new ArrayList<>();
        // For a non-owner, items other than mail are hard-deleted instead of being moved to
        // Deleted Items. Mail is always moved, and a null permission counts as owner here.
        NxFolderPermission permission = this.mailbox.getPermission();
        DeleteMode deleteMode = DeleteMode.MoveToDeletedItems;
        // By default, deleting a meeting sends cancellations to all attendees and keeps a copy.
        SendCancellationsMode sendMode = SendCancellationsMode.SendToAllAndSaveCopy;

        if (permission != null && !permission.isOwner()) {
            if (classType != EWSClassType.IPFEmail) {
                deleteMode = DeleteMode.HardDelete;
            }
        }

        // 공개 폴더는 취소 메일을 보내지 않는다.
        if (mailbox.isEWSPublicFolder()) {
            sendMode = SendCancellationsMode.SendToNone;
        }

        try {
            // The batch call fills batchFailedIds with unique ids, which are turned back into
            // params through collectSyncItems.
            EWSItemUtils.batchDeleteItems(service, itemIds, batchFailedIds, deleteMode, sendMode);
            for (ItemId id : itemIds) {
                if (batchFailedIds.contains(id.getUniqueId())) {
                    EWSIdParam itemParam = collectSyncItems.get(id.getUniqueId());
                    failedItems.add(itemParam);
                }
            }
        } catch (Exception e) {
            // 예상 외 에러 발생하면, one by one 으로 처리한다.
            e.printStackTrace();
            LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");

            // When the batch call throws, its results are unknown, so every id is retried one at a
            // time with the same delete and send modes.
            for (ItemId id : itemIds) {
                try {
                    EWSItemUtils.deleteOneItem(service, klass, id, deleteMode, sendMode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    EWSIdParam itemParam = collectSyncItems.get(id.getUniqueId());
                    failedItems.add(itemParam);
                }
            }
        }
        // Replaces the list on the result, so a second call would overwrite the earlier failures
        // rather than add to them.
        taskResult.setDeleteFailed(failedItems);
    }

    /**
     * Creates new server items, keyed by each param's client id from build to report. It builds
     * unsaved items, batch-creates those without attachment changes, saves the rest one by one,
     * binds every created id again to confirm it, and reports a success for each bound item and a
     * failure for each client id with nothing bound.
     */
    private void executeUpSyncAdd(final ExchangeService service,
                                  final UpSyncAddItemResult taskResult,
                                  final EWSClassType classType,
                                  final String collectionId,
                                  final List<EWSItemParam> itemParams,
                                  final SendInvitationsMode sendMode) {
        LogTimber.tag(TAG).v(" executeUpSyncAdd(%s, %d, %s)", classType, itemParams == null ? 0 : itemParams.size(), sendMode);
        int errorCode = 0;
        Exception exception = null;

        // As in the update phase, the empty case leaves the success and failed lists null, and the
        // merge turns them into empty lists.
        if (itemParams == null || itemParams.isEmpty()) {
            LogTimber.tag(TAG).v("request is empty.");

            taskResult.setErrorCode(errorCode);
            taskResult.setException(exception);
            return;
        }

        // Both maps are keyed by client id, so a second param with the same client id replaces the
        // first one's item.
        HashMap<String, Item> items = new HashMap<>();
        HashMap<String, Item> attItems = new HashMap<>();

        HashMap<String, List<String>> clientIdsMap = new HashMap<>();

        // If the id cannot be parsed, builds receive a null FolderId, while the save calls still
        // use the string collectionId.
        FolderId folderId = null;
        try {
            folderId = new FolderId(collectionId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        HashMap<String, Item> successItems = new HashMap<>();

        for (EWSItemParam p : itemParams) {
            Item item = null;
            try {
                // With no original item, the builder returns a new item that is not yet saved.
                item = createOrUpdateItemFrom(service, folderId, p, null);
            } catch (EWSAddAndUpdateException e) {
                // This exception carries an item that is recorded as a success directly, without
                // going through the create calls. It is merged into items later and bound like the
                // others.
                successItems.put(p.getClientId(), e.getItem());
            } catch (Exception e) {
                // After any other failure item stays null, so this client id lands in neither
                // addSuccess nor addFailed.
                e.printStackTrace();
                exception = e;
            }

            if (item != null) {
                if (hasAttachment(classType, p)) {
                    // 첨부파일을 추가하면서 생성된 항목
                    attItems.put(p.getClientId(), item);

                    EWSAttachmentParam[] addAttachments = p.getAddAttachments();
                    if (addAttachments != null) {
                        List<String> savedClientIds = Lists.newArrayList();
                        for (EWSAttachmentParam ap : addAttachments) {
                            savedClientIds.add(ap.getClientId());
                        }

                        clientIdsMap.put(p.getClientId(), savedClientIds);
                    }
                } else {
                    items.put(p.getClientId(), item);
                }
            }
        }

        try {
            // Saving is expected to give the items in the map their server ids. If the batch call
            // throws, each item is saved on its own, and a failed save is found later because its
            // id does not bind.
            EWSItemUtils.batchCreateItems(service, classType, collectionId, items, sendMode);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");

            for (Map.Entry<String, Item> entry : items.entrySet()) {
                try {
                    EWSItemUtils.saveOneItem(entry.getValue(), collectionId, sendMode);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogTimber.tag(TAG).v("unrecoverable exception. skip it.");
                    exception = ex;
                }
            }
        }

        // 첨부파일 추가를 위한 개별 업로드.
        for (Map.Entry<String, Item> entry : attItems.entrySet()) {
            try {
                Item item = entry.getValue();
                if (classType == EWSClassType.IPFAppointment) {
                    // A meeting with attachments is saved with its attendee lists emptied, the
                    // attendees are put back, and it is then updated with SendToAllAndSaveCopy.
                    // The invitations therefore go out only through that update.
                    if (sendMode == SendInvitationsMode.SendToAllAndSaveCopy) {

                        // initial save (attendee list is empty)
                        Appointment appointment = (Appointment)item;

                        // The attendees are copied first, because clearing empties the same
                        // collections that are restored afterwards.
                        List<Attendee> required = EWSAttendeeCollectionExtensionKt.copy(appointment.getRequiredAttendees());
                        List<Attendee> optional = EWSAttendeeCollectionExtensionKt.copy(appointment.getOptionalAttendees());
                        List<Attendee> resource = EWSAttendeeCollectionExtensionKt.copy(appointment.getResources());

                        appointment.getRequiredAttendees().clear();
                        appointment.getOptionalAttendees().clear();
                        appointment.getResources().clear();

                        // save empty
                        EWSItemUtils.saveOneItem(appointment, collectionId, sendMode);

                        EWSAttendeeCollectionExtensionKt.addAll(appointment.getRequiredAttendees(), required);
                        EWSAttendeeCollectionExtensionKt.addAll(appointment.getOptionalAttendees(), optional);
                        EWSAttendeeCollectionExtensionKt.addAll(appointment.getResources(), resource);

                        // send to all
                        EWSItemUtils.updateOneItem(classType, appointment, SendInvitationsOrCancellationsMode.SendToAllAndSaveCopy);
                    } else {
                        // A plain appointment with attachments, or any other class, is saved once
                        // with the phase's send mode.
                        EWSItemUtils.saveOneItem(item, collectionId, sendMode);
                    }
                } else {
                    EWSItemUtils.saveOneItem(item, collectionId, sendMode);
                }

            } catch (Exception e) {
                e.printStackTrace();
                LogTimber.tag(TAG).v("unrecoverable exception. skip it.");
                exception = e;
            }
        }

        if (!attItems.isEmpty()) {
            LogTimber.tag(TAG).v("%d event[attachment add/delete] sync result merged", attItems.size());
            // Attachment items join the shared map, so each one is confirmed by binding and can be
            // reported as a success or a failure like the others.
            items.putAll(attItems);
        }

        if (!successItems.isEmpty()) {
            // Items from the build exception are merged last, so they replace any entry with the
            // same client id.
            items.putAll(successItems);
        }

        ArrayList<ItemId> completedItems = new ArrayList<>();
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            String clientId = entry.getKey();
            Item item = entry.getValue();
            try {
                // A failed getId() keeps the item out of the bind list, so that client id ends up
                // in the failures.
                ItemId itemId = item.getId();
                completedItems.add(itemId);
            } catch (ServiceLocalException e) {
                e.printStackTrace();
                LogTimber.tag(TAG).v("failed to Item.getId()");
                exception = e;
            }
        }

        // PropertySet 을 얻는다.
        PropertySet propSet = adapter.getUpSyncPropertySet();
        ArrayList<Item> adds;
        try {
            // As in the update phase, if the batch bind throws, each id is bound on its own and
            // ids that still fail are skipped.
            adds = EWSItemUtils.batchBindToItems(service, completedItems, propSet, null);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).v("batch sync failed. try to sync one by one.");

            adds = new ArrayList<>();
            for (ItemId id : completedItems) {
                try {
                    Item bindItem = EWSItemUtils.bindOneItem(service, classType, id, propSet);
                    adds.add(bindItem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LogTimber.tag(TAG).v("unrecoverable exception. skip it.");
                    exception = ex;
                }
            }
        }

        // Debug builds only: this logs the bound and created items and has no effect on the
        // result.
        if (BuildConfig.DEBUG) {
            if (adds != null && !adds.isEmpty()) {
                LogTimber.tag(TAG).v("!!! DEBUG !!! finalSuccess");

                for (Item i : adds) {
                    String iCalUid = null;

                    try {
                        if (i instanceof Appointment) {
                            iCalUid = ((Appointment)i).getICalUid();
                        }
                        LogTimber.tag(TAG).v("!!! DEBUG !!! finalSuccess [%s][%s]", iCalUid, i.getId().getUniqueId());
                        EWSDebugUtils.printAttachmentCollection(i.getAttachments());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogTimber.tag(TAG).v("!!! DEBUG !!! finalSuccess is null or empty");
            }

            if (items != null && !items.isEmpty()) {
                LogTimber.tag(TAG).v("!!! DEBUG !!! ITEMS");

                for (Map.Entry<String, Item> entry : items.entrySet()) {
                    String clientId = entry.getKey();
                    Item item = entry.getValue();
                    try {
                        LogTimber.tag(TAG).v("!!! DEBUG !!! ITEMS [%s][%s]", clientId, item.getId().getUniqueId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                LogTimber.tag(TAG).v("!!! DEBUG !!! ITEMS is null or empty");
            }
        }

        // SyncAdapter 에게 성공 결과를 넘겨준다.
        ArrayList<EWSStoredParam> successParams = new ArrayList<>();
        ArrayList<String> failures = new ArrayList<>();

        // Each created item is matched to a bound item by unique id through a linear scan of adds.
        // Example: three created items with two found on the server yield two successes and one
        // client id in failures.
        for (Map.Entry<String, Item> entry : items.entrySet()) {
            try {
                String clientId = entry.getKey();
                Item item = entry.getValue();
                // An item the server did not create has no id, and so matches nothing below.
                final String itemId = item.getId() == null ? null : item.getId().getUniqueId();

                Item bindItem = null;

                for (Item i : adds) {
                    String tmpId = i.getId().getUniqueId();
                    if (itemId != null && itemId.equals(tmpId)) {
                        bindItem = i;
                        break;
                    }
                }

                if (bindItem == null) {
                    // 서버에서 찾을 수 없는 항목은 실패 리스트에 추가한다.
                    LogTimber.tag(TAG).v("[ADD] failure: %s", clientId);
                    failures.add(clientId);
                    continue;
                } else {
                    LogTimber.tag(TAG).v("[ADD] success: %s", clientId);
                }

                EWSStoredParam storedParam = null;
                // Appointment results carry the server's current id and change key, the client id
                // and the iCalUid from the bound item.
                if (EWSClassType.IPFAppointment == classType) {
                    ItemId id = bindItem.getId();
                    EWSAppointmentStoredParam saveParam = new EWSAppointmentStoredParam(id.getUniqueId(), id.getChangeKey());
                    saveParam.setClientId(clientId);
                    saveParam.setICalUid(((Appointment) bindItem).getICalUid());

                    AttachmentCollection attachments = bindItem.getAttachments();
                    // Server attachments are matched by content location against the client ids
                    // recorded for this client id. Unlike the update phase, the stored param is
                    // reported even when none match.
                    if (attachments != null && attachments.getCount() > 0) {
                        // 첨부파일이 포함된 항목은 첨부파일을 추가한 이후에 Exchange 서버 업데이트 시키고,
                        // 해당 Item 의 첨부파일 Id와 ClientId 를 로컬 첨부파일에 업데이트 시킨다.
                        List<Attachment> attList = attachments.getItems();
                        List<EWSAttachmentParam> attParams = Lists.newArrayList();

                        for (Attachment attachment : attList) {
                            final String savedClientId = attachment.getContentLocation();
                            List<String> clientIds = clientIdsMap.get(clientId);
                            boolean isSaved = (clientIds == null) ? false : clientIds.contains(savedClientId);
                            if (isSaved) {
                                String parentItemId = attachment.getOwner().getId().getUniqueId();
                                String attachmentId = attachment.getId();
                                EWSAttachmentParam attParam = new EWSAttachmentParam(savedClientId, parentItemId, attachmentId);
                                attParams.add(attParam);
                            }
                        }

                        if (!attParams.isEmpty()) {
                            saveParam.setAttachments(attParams.toArray(new EWSAttachmentParam[0]));
                        }
                    }

                    storedParam = saveParam;

                } else {
                    ItemId id = bindItem.getId();

                    if (EWSClassType.IPFEmail == classType) {
                        // Email results also carry the conversation id and conversation index read
                        // from the bound message.
                        ConversationId conversationId = ((EmailMessage) bindItem).getConversationId();
                        byte[] conversationIndex = ((EmailMessage) bindItem).getConversationIndex();

                        storedParam = new EWSEmailStoredParam(id.getUniqueId(), id.getChangeKey(), conversationId, conversationIndex);
                    } else {
                        storedParam = new EWSStoredParam(id.getUniqueId(), id.getChangeKey());
                    }

                    storedParam.setClientId(clientId);

                    AttachmentCollection attachments = bindItem.getAttachments();
                    if (attachments != null && attachments.getCount() > 0) {
                        // 첨부파일이 포함된 항목은 첨부파일을 추가한 이후에 Exchange 서버 업데이트 시키고,
                        // 해당 Item 의 첨부파일 Id와 ClientId 를 로컬 첨부파일에 업데이트 시킨다.
                        List<Attachment> attList = attachments.getItems();
                        List<EWSAttachmentParam> attParams = Lists.newArrayList();

                        for (Attachment attachment : attList) {
                            final String savedClientId = attachment.getContentLocation();
                            List<String> clientIds = clientIdsMap.get(clientId);
                            boolean isSaved = (clientIds == null) ? false : clientIds.contains(savedClientId);
                            if (isSaved) {
                                String parentItemId = attachment.getOwner().getId().getUniqueId();
                                String attachmentId = attachment.getId();
                                EWSAttachmentParam attParam = new EWSAttachmentParam(savedClientId, parentItemId, attachmentId);
                                attParams.add(attParam);
                            }
                        }

                        if (!attParams.isEmpty()) {
                            storedParam.setAttachments(attParams.toArray(new EWSAttachmentParam[0]));
                        }
                    }
                }

                if (storedParam != null) {
                    successParams.add(storedParam);
                }
            } catch (Exception e) {
                // An exception in this loop is only printed, not recorded in exception. If it
                // happens before the failure branch, the client id lands in neither list.
                e.printStackTrace();
            }
        }

        taskResult.setErrorCode(errorCode);
        taskResult.setException(exception);
        taskResult.setAddSuccess(successParams);
        taskResult.setAddFailed(failures);
    }

    /**
     * Splits params into normalParams and meetingParams. For appointments, any non-empty
     * required, optional or resource list makes the param a meeting. Every other class goes to
     * normalParams. For appointments each param must be an EWSAppointmentParam or the cast
     * throws. Null or empty input leaves both lists unchanged.
     */
    public void classifyParams(final EWSClassType classType, final List<EWSItemParam> appParams, final List<EWSItemParam> normalParams, final List<EWSItemParam> meetingParams) {
        if (appParams == null || appParams.isEmpty()) {
            return;
        }

        for (EWSItemParam p : appParams) {
            if (classType == EWSClassType.IPFAppointment) {
                EWSAppointmentParam param = (EWSAppointmentParam) p;
                Attendee[] required = param.getRequiredAttendees();
                Attendee[] optional = param.getOptionalAttendees();
                Attendee[] resources = param.getResources();

                // Example: a param with no required attendees, an empty optional list and one
                // resource is a meeting. All three null or empty makes it a plain event.
                if ((required != null && required.length > 0)
                        || (optional != null && optional.length > 0)
                        || (resources != null && resources.length > 0)) {
                    // meeting 결과를 모은다.
                    meetingParams.add(p);
                } else {
                    // 일반 결과를 모은다.
                    normalParams.add(p);
                }
            } else {
                normalParams.add(p);
            }
        }
    }

    /**
     * True only for appointment and email params with at least one attachment to add or delete;
     * every other class returns false. For those two classes, a param of another type makes the
     * cast throw.
     */
    private boolean hasAttachment(final EWSClassType classType, EWSItemParam param) {
        if (EWSClassType.IPFAppointment == classType) {
            EWSAppointmentParam p = (EWSAppointmentParam) param;
            EWSAttachmentParam[] addAttachments = p.getAddAttachments();
            EWSAttachmentParam[] deleteAttachments = p.getDeleteAttachments();

            if ((addAttachments != null && addAttachments.length > 0) || (deleteAttachments != null && deleteAttachments.length > 0)) {
                return true;
            }

        } else if (EWSClassType.IPFEmail == classType) {
            EWSEmailParam p = (EWSEmailParam) param;
            EWSAttachmentParam[] addAttachments = p.getAddAttachments();
            EWSAttachmentParam[] deleteAttachments = p.getDeleteAttachments();

            if ((addAttachments != null && addAttachments.length > 0) || (deleteAttachments != null && deleteAttachments.length > 0)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True only for an existing appointment that is a meeting and whose response type is not
     * Organizer, meaning this mailbox was invited. New items give false, and a failure while
     * reading either property also gives false.
     */
    private boolean isSyncedInvitedAppointment(final Item originItem) {
        if (originItem != null && originItem instanceof Appointment) {
            Appointment app = (Appointment)originItem;

            try {
                if (app.getIsMeeting() && app.getMyResponseType() != MeetingResponseType.Organizer) {
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Top-level result: the top-level code and exception, syncState and folderId from the
     * constructor, the merged add and update results and the delete failures. Each add and update
     * getter returns null until run() has set that phase's merged result.
     */
    public static class UpSyncFolderItemResult implements EWSTaskResult {

        /**
         * This default code remains until run() completes and sets 0.
         */
        private int errorCode = 65632;
        private Exception exception = null;
        private String syncState;
        private String folderId;

        // Batch Operation 결과에 대한 Set / Get
        private UpSyncAddItemResult upSyncAddItemResult = null;
        private UpSyncUpdateItemResult upSyncUpdateItemResult = null;
        /**
         * Stays null when no deletions were requested.
         */
        private ArrayList<EWSIdParam> deleteFailed = null;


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
        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setSyncState(final String syncState) {
            this.syncState = syncState;
        }

        public String getSyncState() {
            return this.syncState;
        }

        public void setFolderId(final String folderId) {
            this.folderId = folderId;
        }

        public String getFolderId() {
            return this.folderId;
        }

        // Add 성공 시, Id 갱신을 위한 UpSyncAddItemResult.getAddSuccess() API
        protected void setUpSyncAddItemResult(final UpSyncAddItemResult result) {
            this.upSyncAddItemResult = result;
        }

        protected UpSyncAddItemResult getUpSyncAddItemResult() {
            return this.upSyncAddItemResult;
        }

        /**
         * Delegates to the merged add result, so it returns null before run() and a non-null list
         * after.
         */
        public ArrayList<EWSStoredParam> getAddSuccess() {
            final UpSyncAddItemResult result = getUpSyncAddItemResult();
            return (result == null) ? null : result.getAddSuccess();
        }

        public ArrayList<String> getAddFailed() {
            final UpSyncAddItemResult result = getUpSyncAddItemResult();
            return (result == null) ? null : result.getAddFailed();
        }

        // Update 성공 시, Id 갱신을 위한 UpSyncUpdateItemResult.getUpdateSuccess() API
        protected void setUpSyncUpdateItemResult(final UpSyncUpdateItemResult result) {
            this.upSyncUpdateItemResult = result;
        }

        protected UpSyncUpdateItemResult getUpSyncUpdateItemResult() {
            return this.upSyncUpdateItemResult;
        }

        public ArrayList<EWSStoredParam> getUpdateSuccess() {
            final UpSyncUpdateItemResult result = getUpSyncUpdateItemResult();
            return (result == null) ? null : result.getUpdateSuccess();
        }

        /**
         * Entries are EWSIdParam values, carrying the item id, change key and original start of
         * each failed update.
         */
        public ArrayList<EWSIdParam> getUpdateFailed() {
            final UpSyncUpdateItemResult result = getUpSyncUpdateItemResult();
            return (result == null) ? null : result.getUpdateFailed();
        }

        // 삭제 실패 결과 API
        public void setDeleteFailed(ArrayList<EWSIdParam> failedItems) {
            this.deleteFailed = failedItems;
        }

        public ArrayList<EWSIdParam> getDeleteFailed() {
            return this.deleteFailed;
        }
    }

    /**
     * Holds the add outcome for one group (plain or meeting), or the merge of both. Successes are
     * stored params with server ids, and failures are client ids.
     */
    private static class UpSyncAddItemResult implements EWSTaskResult {
        private int errorCode = 65632;
        private Exception exception = null;

        ArrayList<EWSStoredParam> addSuccess = null;
        ArrayList<String> addFailed = null;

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
        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setAddSuccess(ArrayList<EWSStoredParam> success) {
            this.addSuccess = success;
        }

        public ArrayList<EWSStoredParam> getAddSuccess() {
            return this.addSuccess;
        }

        public void setAddFailed(ArrayList<String> failed) {
            this.addFailed = failed;
        }

        public ArrayList<String> getAddFailed() {
            return this.addFailed;
        }

        public UpSyncAddItemResult() {
        }

        /**
         * Error codes: when they differ, r2's code wins unless it is 0, so any non-zero code is
         * kept. Example: r1=0, r2=5 gives 5; r1=7, r2=0 gives 7; r1=7, r2=5 gives 5. r2's
         * exception is preferred over r1's. Both lists are always non-null, r1's entries first.
         */
        public UpSyncAddItemResult(final UpSyncAddItemResult r1, final UpSyncAddItemResult r2) {

            // Error Code 병합
            if (r1.getErrorCode() != r2.getErrorCode()) {
                if (r2.getErrorCode() == 0) {
                    errorCode = r1.getErrorCode();
                } else {
                    errorCode = r2.getErrorCode();
                }
            } else {
                errorCode = r1.getErrorCode();
            }

            // Exception 병합
            if (r2.getException() != null) {
                exception = r2.getException();
            } else if (r1.getException() != null) {
                exception = r1.getException();
            }

            // Addition 결과 병합
            addSuccess = new ArrayList<>();
            ArrayList<EWSStoredParam> normal = r1.getAddSuccess();
            if (normal != null && !normal.isEmpty()) {
                addSuccess.addAll(normal);
            }

            ArrayList<EWSStoredParam> meeting = r2.getAddSuccess();
            if (meeting != null && !meeting.isEmpty()) {
                addSuccess.addAll(meeting);
            }

            // 실패 결과 병합
            addFailed = new ArrayList<>();
            ArrayList<String> normalFailed = r1.getAddFailed();
            if (normalFailed != null && !normalFailed.isEmpty()) {
                addFailed.addAll(normalFailed);
            }

            ArrayList<String> meetingFailed = r2.getAddFailed();
            if (meetingFailed != null && !meetingFailed.isEmpty()) {
                addFailed.addAll(meetingFailed);
            }
        }
    }

    /**
     * Holds the update outcome for one group, or the merge of both. Successes are stored params
     * for items whose added attachments were matched, and failures are EWSIdParam entries.
     */
    private static class UpSyncUpdateItemResult implements EWSTaskResult {
        private int errorCode = 65632;
        private Exception exception = null;
        private ArrayList<EWSStoredParam> updateSuccess = null;
        private ArrayList<EWSIdParam> updateFailed = null;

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
        public void setException(Exception exception) {
            this.exception = exception;
        }

        public ArrayList<EWSStoredParam> getUpdateSuccess() {
            return updateSuccess;
        }

        public void setUpdateSuccess(ArrayList<EWSStoredParam> updateSuccess) {
            this.updateSuccess = updateSuccess;
        }

        public void setUpdateFailed(ArrayList<EWSIdParam> failed) {
            this.updateFailed = failed;
        }

        public ArrayList<EWSIdParam> getUpdateFailed() {
            return this.updateFailed;
        }

        public UpSyncUpdateItemResult() {
        }

        /**
         * Merged with the same rules as the add result: a non-zero code wins, r2 winning when both
         * are non-zero, r2's exception is preferred, and the lists are non-null with normal
         * entries before meeting entries.
         */
        public UpSyncUpdateItemResult(final UpSyncUpdateItemResult r1, final UpSyncUpdateItemResult r2) {

            // Error Code 병합
            if (r1.getErrorCode() != r2.getErrorCode()) {
                if (r2.getErrorCode() == 0) {
                    errorCode = r1.getErrorCode();
                } else {
                    errorCode = r2.getErrorCode();
                }
            } else {
                errorCode = r1.getErrorCode();
            }

            // Exception 병합
            if (r2.getException() != null) {
                exception = r2.getException();
            } else if (r1.getException() != null) {
                exception = r1.getException();
            }

            // Updates Success 병합
            updateSuccess = new ArrayList<>();
            ArrayList<EWSStoredParam> normal = r1.getUpdateSuccess();
            if (normal != null && !normal.isEmpty()) {
                updateSuccess.addAll(normal);
            }

            ArrayList<EWSStoredParam> meeting = r2.getUpdateSuccess();
            if (meeting != null && !meeting.isEmpty()) {
                updateSuccess.addAll(meeting);
            }

            // Updates Failed 병합
            updateFailed = new ArrayList<>();
            ArrayList<EWSIdParam> normalFailed = r1.getUpdateFailed();
            if (normalFailed != null && !normalFailed.isEmpty()) {
                updateFailed.addAll(normalFailed);
            }

            ArrayList<EWSIdParam> meetingFailed = r2.getUpdateFailed();
            if (meetingFailed != null && !meetingFailed.isEmpty()) {
                updateFailed.addAll(meetingFailed);
            }
        }
    }
}
