/*
 * Binds the single folder named by sharing metadata and describes it as a shared entry, returning
 * a list of zero or one items. execute converts the metadata folder id for the initiator's
 * mailbox, binds that folder, then compares it with the initiator's default Calendar to choose
 * mailbox type 65 or 70. A failed conversion or bind yields an empty list.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.api.ews.extension.FolderBindExtensionKt;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

/**
 * 메타 정보로 접속해서 메일박스 정보를 가져온다.
 */
public class GetSharedMailboxMetaData extends AbstractGetSharedMailbox<SharedFolderParam.MetaParam> {
    private static final String TAG = "MailboxMetaData";

    public GetSharedMailboxMetaData(Context context,
                                    ExchangeService service,
                                    Set<EWSClassType> allowClassTypes,
                                    DomainFactory factory) {
        super(context, service, allowClassTypes, factory);
    }

    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam.MetaParam param) throws Exception {
        String initiatorSmtpAddress = param.getInitiatorSmtpAddress();
        String initiatorName = param.getInitiatorName();
        String metaFolderId = param.getMetaFolderId();

        ArrayList<EWSSharedFolderInfo> folderInfos = new ArrayList<>();
        LogTimber.tag(TAG).v("getSharedCalendarFoldersFromMetadata(%s, %s, %s)", initiatorSmtpAddress, initiatorName, metaFolderId);

        // Conversion is tied to the initiator's SMTP address, and a null result ends the call with
        // the empty list; the call is not inside a try, so anything it throws reaches the caller.
        String convertedId = getConvertedEWSId(service, metaFolderId, initiatorSmtpAddress);
        if (convertedId == null) {
            LogTimber.tag(TAG).d("failed to convert id");
            return folderInfos;
        }

        FolderId sharedCalendarId = new FolderId(convertedId);

        Folder folder = null;
        try {
            // A bind failure is logged and leaves folder null, which skips the entry-building
            // block and returns the empty list.
            folder = FolderBindExtensionKt.safeBind(service, sharedCalendarId, false);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.tag(TAG).d("folder bind failed [%s]", e.getMessage());
        }

        if (folder != null) {
            // Starting at 70 means any failure in the check below keeps the folder as secondary.
            int mailboxType = 70; // 보조 폴더
            try {
                // Only the id of the initiator's default Calendar is fetched; when its unique id
                // equals the bound folder's, for example a shared folder that is that Calendar
                // itself, the type becomes 65. TextUtils.equals also treats two null ids as equal.
                Folder calendarFolder = Folder.bind(service, new FolderId(WellKnownFolderName.Calendar, new Mailbox(initiatorSmtpAddress)), PropertySet.getIdOnly());
                if (TextUtils.equals(calendarFolder.getId().getUniqueId(), folder.getId().getUniqueId())) {
                    mailboxType = 65; // 주 폴더
                }
            } catch (Exception e) {
                // A failed Calendar bind is only a warning; the folder is still returned with type
                // 70.
                Log.w(TAG, "Not Found - Main Calendar");
            }

            String shortcutName = folder.getDisplayName();
            // For the main calendar the shortcut shows the initiator's name rather than the
            // folder's own display name.
            if (mailboxType == 65) {
                shortcutName = initiatorName;
            }

            // Unlike free/busy entries, this one carries the real folder and parent ids and the
            // rights the bound folder reports, with the AssociateFolder association.
            EWSSharedFolderInfo ewsFolderInfo = new EWSSharedFolderInfo(EWSClassType.ofOrNull(folder.getFolderClass()),
                    folder.getDisplayName(),
                    folder.getParentFolderId().getUniqueId(),
                    folder.getId().getUniqueId(),
                    initiatorSmtpAddress,
                    initiatorName,
                    shortcutName,
                    mailboxType,
                    EWSConverterKt.toPermissionRights(folder.getEffectiveRights()),
                    EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, false);

            folderInfos.add(ewsFolderInfo);
            EWSDebugUtils.printFolder(folder);
        }

        return folderInfos;
    }
}
