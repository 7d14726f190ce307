/*
 * Converts sync data in both directions between EWS task results and AirSync (EAS) elements,
 * choosing a per-class builder from the collection class name. toEAS casts the up-sync, down-sync
 * and availability results to the concrete types the builder expects and builds a SyncElement
 * through EasSyncDataConverter. toEWS passes the AirSync add, change and delete lists to a builder
 * and builds an EWSTaskRequestParam through EWSSyncDataConverter. Of the stored state, the mailbox
 * goes only to the calendar builder and the domain factory only to the contacts builder.
 */
package com.brivirix.hd3.api.ews.converter;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.ews.converter.toeas.EwsToEasCalendarSyncData;
import com.brivirix.hd3.api.ews.converter.toeas.EwsToEasContactsSyncData;
import com.brivirix.hd3.api.ews.converter.toeas.EwsToEasEmailSyncData;
import com.brivirix.hd3.api.ews.converter.toeas.EwsToEasNotesSyncData;
import com.brivirix.hd3.api.ews.converter.toeas.EwsToEasTodoSyncData;
import com.brivirix.hd3.api.ews.converter.toeas.IEwsToEasSyncData;
import com.brivirix.hd3.api.ews.converter.toews.EasToEWSCalendarSyncData;
import com.brivirix.hd3.api.ews.converter.toews.EasToEWSContactsSyncData;
import com.brivirix.hd3.api.ews.converter.toews.EasToEWSEmailSyncData;
import com.brivirix.hd3.api.ews.converter.toews.EasToEWSNotesSyncData;
import com.brivirix.hd3.api.ews.converter.toews.EasToEWSTodoSyncData;
import com.brivirix.hd3.api.ews.converter.toews.IEasToEwsSyncData;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EASVersion;

import java.io.IOException;
import java.util.List;

public class NxSyncDataConverter {
    private static final String TAG = "EWSSyncDataConverter";
    private final Context context;
    private final MailboxEntity mailbox;
    private final DomainFactory factory;

    public NxSyncDataConverter(final Context context, final MailboxEntity mailbox, DomainFactory factory) {
        this.mailbox = mailbox;
        this.context = context;
        this.factory = factory;
    }

    /**
     * Matches klass case-insensitively against Calendar, Email, Contacts, Notes and Tasks, so
     * "calendar" selects the calendar builder. Any other value, including null, is logged and
     * raised as IOException. protocolVersion must be non-null because the first log line calls its
     * toString().
     */
    public SyncElement toEAS(String klass, EWSTaskResult upSyncResult,
                             EWSTaskResult downSyncResult,
                             EWSTaskResult availabilityItemsResult,
                             EASVersion protocolVersion) throws IOException {

        LogTimber.tag(TAG).v("toEAS(%s), klass(%s)", protocolVersion.toString(), klass);

        IEwsToEasSyncData syncData = null;

        if ("Calendar".equalsIgnoreCase(klass)) {
            // Each cast throws ClassCastException if a result is not the expected subtype, while a
            // null result passes the cast unchanged.
            syncData = new EwsToEasCalendarSyncData(
                    mailbox,
                    (EWSTaskUpSyncFolderItems.UpSyncFolderItemResult)upSyncResult,
                    (DownSyncFolderItemsResult)downSyncResult,
                    (EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult)availabilityItemsResult,
                    protocolVersion);

        } else if ("Email".equalsIgnoreCase(klass)) {
            syncData = new EwsToEasEmailSyncData(
                    (EWSTaskUpSyncFolderItems.UpSyncFolderItemResult)upSyncResult,
                    (DownSyncFolderItemsResult)downSyncResult,
                    (EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult)availabilityItemsResult,
                    protocolVersion);

        } else if ("Contacts".equalsIgnoreCase(klass)) {
            // Contacts is the only class whose builder receives the domain factory.
            syncData = new EwsToEasContactsSyncData(
                    (EWSTaskUpSyncFolderItems.UpSyncFolderItemResult)upSyncResult,
                    (DownSyncFolderItemsResult)downSyncResult,
                    (EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult)availabilityItemsResult,
                    protocolVersion, factory);

        } else if ("Notes".equalsIgnoreCase(klass)) {
            syncData = new EwsToEasNotesSyncData(
                    (EWSTaskUpSyncFolderItems.UpSyncFolderItemResult)upSyncResult,
                    (DownSyncFolderItemsResult)downSyncResult,
                    (EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult)availabilityItemsResult,
                    protocolVersion);

        } else if ("Tasks".equalsIgnoreCase(klass)) {
            syncData = new EwsToEasTodoSyncData(
                    (EWSTaskUpSyncFolderItems.UpSyncFolderItemResult)upSyncResult,
                    (DownSyncFolderItemsResult)downSyncResult,
                    (EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult)availabilityItemsResult,
                    protocolVersion);

        } else {
            String errorStr = "not yet supported class : " + klass;
            LogTimber.tag(TAG).v(errorStr);
            throw new IOException(errorStr);
        }

        // Every branch either assigns syncData or throws, so the converter never wraps null.
        EasSyncDataConverter converter = new EasSyncDataConverter(syncData);
        return converter.build();
    }


    /**
     * Uses the same case-insensitive class names as toEAS and hands all five lists, plus klass
     * exactly as given (for example "calendar"), to the chosen builder unchanged. An unknown or
     * null klass is logged and raised as IOException.
     */
    public EWSTaskRequestParam toEWS(String klass, List<AddElement> adds, List<ChangeElement> changes, List<DeleteElement> deletes,
                                     List<ChangeElement> recurrenceExceptionChanges, List<DeleteElement> recurrenceExceptionDeletes) throws IOException {

        LogTimber.tag(TAG).v("toEWS(%s)", klass);

        IEasToEwsSyncData syncData = null;

        if ("Calendar".equalsIgnoreCase(klass)) {
            // The recurrence-exception lists are passed to every builder, not only the calendar
            // one.
            syncData = new EasToEWSCalendarSyncData(klass, adds, changes, deletes,
                    recurrenceExceptionChanges, recurrenceExceptionDeletes);

        } else if ("Email".equalsIgnoreCase(klass)) {
            syncData = new EasToEWSEmailSyncData(klass, adds, changes, deletes,
                    recurrenceExceptionChanges, recurrenceExceptionDeletes);

        } else if ("Contacts".equalsIgnoreCase(klass)) {
            syncData = new EasToEWSContactsSyncData(klass, adds, changes, deletes,
                    recurrenceExceptionChanges, recurrenceExceptionDeletes);

        } else if ("Tasks".equalsIgnoreCase(klass)) {
            syncData = new EasToEWSTodoSyncData(klass, adds, changes, deletes,
                    recurrenceExceptionChanges, recurrenceExceptionDeletes);

        } else if ("Notes".equalsIgnoreCase(klass)) {
            syncData = new EasToEWSNotesSyncData(klass, adds, changes, deletes,
                    recurrenceExceptionChanges, recurrenceExceptionDeletes);

        } else {
            String errorStr = "not yet supported class : " + klass;
            LogTimber.tag(TAG).v(errorStr);
            throw new IOException(errorStr);
        }

        // Building starts only after a builder is chosen, so an IOException comes either from an
        // unknown class or from the builder itself.
        EWSSyncDataConverter converter = new EWSSyncDataConverter(syncData);
        return converter.build();
    }
}
