/*
 * Mirrors shared and public Exchange folders into local mailbox records and calendar folders for
 * one account. add() and the private remove() each collect a list of insert or delete pairs plus a
 * PIMOperations calendar batch, then hand both to commonAfterProcess. That method applies the
 * mailbox batch between startMailboxChanges and endMailboxChanges, executes the calendar batch and
 * fixes up parent keys. setupMailboxType builds each inserted MailboxEntity, and
 * getCalendarFoldersList and getNotSavedFolderList compare incoming folder lists with what is
 * already stored.
 */
package com.brivirix.hd3.api.ews;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.PIMManager;
import com.brivirix.hd3.domain.manager.PIMOperations;
import com.brivirix.hd3.domain.model.BatchType;
import com.brivirix.hd3.domain.model.EWSFolderItem;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.status.FolderTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

public class EWSSCFolderHierarchyUtil {
    private static final String TAG = "EWSSCFolderHierarchyUtil";
    final Context context;
    final AccountEntity account;
    private final AccountRepository accountRepo;
    private final MailboxRepository mailboxRepo;
    private final AttachmentRepository attachmentRepo;
    private final CalendarRepository calendarRepo;
    private final PIMManager pimManager;

    /**
     * Server id of the account's type-70 mailbox, looked up or created by setupMailboxType on
     * first need and then reused for the life of this instance.
     */
    private String defaultRootServerId = null;

    public EWSSCFolderHierarchyUtil(final Context context, final AccountEntity account,
                                    DomainFactory domainFactory) {
        this.context = context;
        this.account = account;
        this.accountRepo = domainFactory.getAccountRepository();
        this.mailboxRepo = domainFactory.getMailboxRepository();
        this.calendarRepo = domainFactory.getCalendarRepository();
        this.attachmentRepo = domainFactory.getAttachmentRepository();
        this.pimManager = domainFactory.getPIMManager();
    }

    /**
     * Remove all shared mailboxes of the account
     */
    public void removeAll() {
        LogTimber.tag(TAG, account.getId()).d("removeAll()");

        // Every stored shared mailbox, as id to server id, goes through the same batched delete
        // path as a single removal.
        Map<Long, String> folders = mailboxRepo.getSharedMailboxes(account.getId());
        remove(folders);
    }

    public void remove(final long mailboxId, final String folderId) {
        LogTimber.tag(TAG, account.getId()).d("remove(%d, %s)", mailboxId, EWSDebugUtils.toShortString(folderId));
        // Wrapping the single pair in a map lets one-folder and bulk removal share the private
        // remove(Map) path.
        HashMap<Long, String> folders = new HashMap<>();
        folders.put(mailboxId, folderId);

        remove(folders);
    }

    /**
     * Returns the infos whose unique id matches no serverId among the stored shared calendar
     * folders of the given account, keeping input order; if nothing is stored, every info is
     * returned.
     */
    public ArrayList<EWSSharedFolderInfo> getNotSavedFolderList(Context context, long accountId, List<EWSSharedFolderInfo> folderInfoList) {
        ArrayList<EWSSharedFolderInfo> retList = Lists.newArrayList();
        List<EWSFolderItem> folderItemList = getCalendarFoldersList(context, accountId);
        for (EWSSharedFolderInfo info : folderInfoList) {
            boolean isSaved = false;
            for (EWSFolderItem item : folderItemList) {
                if (item.serverId.equals(info.getFolderUniqueId())) {
                    isSaved = true;
                }
            }
            if (!isSaved) {
                retList.add(info);
            }
        }
        return retList;
    }

    public void add(List<EWSSharedFolderInfo> folderInfo, boolean enable) {
        LogTimber.tag(TAG, account.getId()).d("add() ews shared calendar on account : %d", (account == null) ? -1L : account.getId());
        // An id of -1 means the account has no stored record yet, so no mailbox could be linked to
        // it.
        if (account == null || account.getId() == -1) {
            LogTimber.tag(TAG).w("account not ready");
            return;
        }

        if (folderInfo == null || folderInfo.isEmpty()) {
            LogTimber.tag(TAG).w("none folders to add");
            return;
        }

        // Inserts are queued rather than applied at once so later entries can be checked against
        // them for duplicates and everything commits in one batch.
        final ArrayList<Pair<BatchType, MailboxEntity>> mailBoxOps = new ArrayList<>();
        PIMOperations calendarOps = pimManager.createNineCalendarOperation(account);

        // Set when an IPFRoot entry is seen; mail folders listed after it whose parent is that
        // root get a null parent so they show at top level, which depends on the root preceding
        // its children in the list.
        String rootParentServerId = null;
        List<String> favoriteFolders = Lists.newArrayList();

        for (EWSSharedFolderInfo folder : folderInfo) {
            String folderName = folder.getDisplayName();
            String folderId = folder.getFolderUniqueId();
            String parentFolderId = folder.getParentFolderId();
            NxFolderPermission permission = folder.getPermission();
            EWSMailboxInfo ewsMailboxInfo = folder.getEwsInfo();
            String emailAddress = folder.getShareUserAddress();
            String sharedUserName = folder.getSharedUserName();
            EWSClassType classType = folder.getClassType();
            boolean syncEnabled = enable;
            int folderType = FolderTypes.USER_CREATED_CALENDAR.getValue();
            boolean isPublicFolder = EWSSharedFolderInfo.isPublicFolder(folder);

            // A folder already stored is never re-inserted; only a public mail folder has its
            // favorite flag switched on when it was 0.
            MailboxEntity m = mailboxRepo.getAccountIdAndServerId(account.getId(), folderId);
            if (m != null) {
                // already exists
                boolean isMail = MailboxEntity.getKindMailbox(m.getType()) == 1;
                if (isMail && isPublicFolder) {
                    if (m.getFavoriteFlags() == 0) {
                        mailboxRepo.updateFavorite(m, true);
                    }
                }
                continue;
            }

            // Defaults used for folders that are neither mail nor public; a root entry yields no
            // record and only records its id.
            int uiType = 70;
            int parentType = 65;
            if (classType == EWSClassType.IPFRoot) {
                rootParentServerId = folderId;
                continue;
            }

            // Mail folders take their type from the folder info, parent type 0, and are always
            // inserted with sync interval 0.
            if (classType == EWSClassType.IPFEmail) {
                uiType = folder.getFolderType();
                parentType = 0;
                if (rootParentServerId != null && TextUtils.equals(parentFolderId,
                        rootParentServerId)) {
                    // add to root folders.
                    parentFolderId = null;
                }
                // mail folders are never synced
                syncEnabled = false;
            }

            // The record name defaults to the sharer's name; public contacts, tasks, notes and
            // mail folders use their own name, and public mail folders are also queued for
            // favorites after the commit.
            String mailboxName = sharedUserName;
            if (isPublicFolder && (classType == EWSClassType.IPFContacts
                    || classType == EWSClassType.IPFTasks
                    || classType == EWSClassType.IPFNotes
                    || classType == EWSClassType.IPFEmail)) {
                // Public folder
                uiType = folder.getFolderType();
                parentType = 0;
                mailboxName = folderName;

                if (classType == EWSClassType.IPFEmail) {
                    favoriteFolders.add(folderId);
                }
            }

            // This fallback only affects the calendar call and logs, since mailboxName was already
            // taken and may still be empty.
            if (TextUtils.isEmpty(sharedUserName)) {
                sharedUserName = folderName;
            }

            if (permission != null) {
                LogTimber.tag(TAG).d("add sharedFolder - name:[%s], permisson:[%d], owner:[%s], sharedUser:[%s], id:[%s]",
                        folderName,
                        permission.getReadAccessLevel(),
                        emailAddress,
                        sharedUserName,
                        EWSDebugUtils.toShortString(folderId));
            } else {
                LogTimber.tag(TAG).d("add sharedFolder - name:[%s], permisson:none, owner:[%s], sharedUser:[%s], id:[%s]",
                        folderName,
                        emailAddress,
                        sharedUserName,
                        EWSDebugUtils.toShortString(folderId));
            }

            // The duplicate check looks only at inserts queued earlier in this call; folders with
            // an empty id skip it.
            if (!TextUtils.isEmpty(folderId)) {
                // Is duplicated
                boolean isDuplicated = false;
                for (Pair<BatchType, MailboxEntity> item : mailBoxOps) {
                    MailboxEntity mailbox = item.getSecond();
                    if (mailbox != null) {
                        if (item.getFirst() == BatchType.Insert && TextUtils.equals(folderId, mailbox.getServerId())) {
                            isDuplicated = true;
                            break;
                        }
                    }
                }

                if (isDuplicated) {
                    LogTimber.tag(TAG).i(">>>> [duplicate] add sharedFolder (%d, %s, %s, %s, %s, %b)",
                            folderType,
                            folderName,
                            EWSDebugUtils.toShortString(folderId),
                            parentFolderId,
                            permission == null ? "-null-" : permission.toString(),
                            isPublicFolder);
                    continue;
                }
            }

            int color = MailboxEntity.generateColor(account.getEmailAddress(), folderId);

            // Appointment folders are also queued in the calendar batch, always as
            // USER_CREATED_CALENDAR; every folder that reaches this point still gets a mailbox
            // insert below as well.
            if (classType == EWSClassType.IPFAppointment) {
                if (folder.getFolderType() == 70) {
                    // Calendar folder
                    mailboxName = folderName;
                }
                calendarOps.addEWSSharedFolder(
                        folderType,
                        color,
                        folderId,
                        parentFolderId,
                        mailboxName,
                        sharedUserName,
                        permission,
                        isPublicFolder,
                        emailAddress,
                        syncEnabled);
            }

            setupMailboxType(uiType, parentType, color, mailboxName, folderId, parentFolderId, permission,
                    ewsMailboxInfo, isPublicFolder, syncEnabled, mailBoxOps);
        }

        // Favorites are added only after the batch commits, so the new mail folder records already
        // exist.
        commonAfterProcess("[ADD]", mailBoxOps, calendarOps);

        mailboxRepo.addToFavorites(account, favoriteFolders);
    }

    /**
     * Updates the access level of the given shared calendar folder.
     */
    public void updatePermission(int accessLevel, String folderId) {
        LogTimber.tag(TAG, account.getId()).d("updatePermission(%d) %s", accessLevel, EWSDebugUtils.toShortString(folderId));
        // Runs its own calendar batch directly, without the mailbox lock or the parent key fix-up
        // done by commonAfterProcess.
        PIMOperations calendarOps = pimManager.createNineCalendarOperation(account);
        calendarOps.updateAccessLevel(accessLevel, folderId);
        calendarOps.execute();
    }

    /**
     * A common method to process mailbox operations and the given {@link PIMOperations}.
     *
     * @param LOG_PREFIX           A log prefix to be printed in debug message
     * @param mailBoxOps  The mailbox operation list
     * @param calendarOps The brivirix's calendar operations
     */
    private void commonAfterProcess(final String LOG_PREFIX,
                                    List<Pair<BatchType, MailboxEntity>> mailBoxOps,
                                    PIMOperations calendarOps) {
        LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX + "MailBox hierarchy processing...");

        // The calendar batch is skipped too here; in both callers calendar operations are only
        // queued alongside a mailbox operation, so an empty list means no calendar work.
        if (mailBoxOps.isEmpty()) {
            LogTimber.tag(TAG, account.getId()).v("Mailbox operation is empty");
            return;
        }

        // Lock local folder
        mailboxRepo.startMailboxChanges(account.getId());

        // Mailbox insert/new/delete/update
        boolean commitResult = mailboxRepo.applyBatch(mailBoxOps);
        LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX + "Mailbox operations commit result: %b",
                commitResult);

        // Calendar folder commit
        calendarOps.execute();
        LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX + "CalendarNineFolderOperations executed.");

        LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX + "Total mailbox count: " + mailBoxOps.size());
        // Holds the start timestamp until the finally block turns it into the duration of the
        // fix-up step.
        long elapsedTime = System.currentTimeMillis();
        try {
            LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX+ "fix up uninitialized parent key.");
            mailboxRepo.fixUpParentKeyWithAccount(account);
            LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX + "fix up uninitialized parent key... Done");
        } catch (Exception e) {
            throw e;
        } finally {
            // In finally so the mailbox changes are ended whether the parent key fix-up returns or
            // throws; the catch rethrows the exception unchanged.
            mailboxRepo.endMailboxChanges(account);
            elapsedTime = System.currentTimeMillis() - elapsedTime;
            LogTimber.tag(TAG, account.getId()).d(LOG_PREFIX + "Ellipse time :" + elapsedTime);
        }
    }

    /**
     * Builds one MailboxEntity for a shared or public folder and appends it as an insert pair;
     * nothing is written until commonAfterProcess applies the list.
     */
    private void setupMailboxType(final int type, final int parentType, final int color,
                                  final String name, final String folderId, final String parentFolderId,
                                  final NxFolderPermission permission,
                                  final EWSMailboxInfo ewsMailboxInfo,
                                  boolean publicFolder,
                                  boolean enable,
                                  List<Pair<BatchType, MailboxEntity>> mailBoxOps) {
        LogTimber.tag(TAG).v("setupMailboxType(%d, %s, %s, %s, %s, %b)",
                type, name, EWSDebugUtils.toShortString(folderId), parentFolderId,
                permission == null ? "-null-" : permission.toString(), publicFolder);
        MailboxEntity m = mailboxRepo.createEmptyMailbox();
        m.setDisplayName(name);
        m.setServerId(folderId);
        m.setAccountKey(account.getId());
        m.setType(type);
        m.setColor(color);

        // 1 enables periodic sync and 0 disables it, the same value syncStart checks.
        final int syncInterval = enable ? 1 : 0;
        m.setSyncInterval(syncInterval);
        m.setPermission(permission);
        // Only types below 64 are visible, so a record with the default type 70 is stored hidden.
        m.setFlagVisible(m.getType() < 64);
        m.setEwsInfo(ewsMailboxInfo);

        String uiParentFolderId = parentFolderId;
        // For parent type 70 the server parent is replaced by the default calendar's server id,
        // fetched or created once and cached in defaultRootServerId.
        if (parentType == 70) {
            // Parent is the default calendar folder
            if (defaultRootServerId == null) {
                MailboxEntity defaultCalendar = mailboxRepo.getOrCreateMailboxByAccountIdAndType(account.getId(), parentType);
                defaultRootServerId = defaultCalendar.getServerId();
            }
            uiParentFolderId = defaultRootServerId;
        }
        m.setParentServerId(uiParentFolderId);
        // 2: public folder, 1: shared folder
        m.setShareFlags(publicFolder ? 2 : 1);
        mailBoxOps.add(new Pair<>(BatchType.Insert, m));
    }

    private void remove(Map<Long, String> folders) {
        if (folders == null || folders.isEmpty()) {
            LogTimber.tag(TAG).v("none folders to delete");
            return;
        }

        List<Pair<BatchType, MailboxEntity>> mailBoxOps = new ArrayList<>();
        PIMOperations calendarOps = pimManager.createNineCalendarOperation(account);

        for (Map.Entry<Long, String> entry : folders.entrySet()) {
            final long id = entry.getKey();
            final String serverId = entry.getValue();
            // Ids with no stored mailbox are skipped silently; for the rest the supplied server id
            // overwrites the stored one before the delete is queued.
            MailboxEntity entity = mailboxRepo.getMailbox(id);
            if (entity == null) {
                continue;
            }
            entity.setServerId(serverId);
            mailBoxOps.add(new Pair<>(BatchType.Delete, entity));
            // Attachment files are deleted right away, before the mailbox batch is committed.
            attachmentRepo.deleteAllAttachmentFile(account, id);

            final int kindMailbox = MailboxEntity.getKindMailbox(entity.getType());
            // 2: calendar
            if (kindMailbox == 2) {
                final int uiType = FolderTypes.USER_CREATED_CALENDAR.getValue();
                calendarOps.deleteFolder(id, uiType, serverId);
            }
        }

        commonAfterProcess("[DELETE]", mailBoxOps, calendarOps);
    }


    /**
     * Collects ids of stored items flagged as shared calendars and lets the calendar repository
     * reduce the full map to those folders; a null map yields an empty list.
     */
    public List<EWSFolderItem> getCalendarFoldersList(Context context, long accountId) {
        Map<String, EWSFolderItem> folderItemHashMap = mailboxRepo.getEWSFolderItems(accountId);
        if (folderItemHashMap == null) {
            return Lists.newArrayList();
        }

        List<Long> folderIdList = Lists.newArrayList();

        for (Map.Entry<String, EWSFolderItem> entry : folderItemHashMap.entrySet()) {
            String key = entry.getKey();
            EWSFolderItem item = entry.getValue();
            if (MailboxEntity.isSharedCalendar(item.shareFlags)) {
                folderIdList.add(Long.valueOf(item.id));
            }
        }

        return calendarRepo.filterSharedFolderItem(folderItemHashMap, folderIdList);
    }

    public void syncStart(List<EWSSharedFolderInfo> folderInfo) {
        if (account == null || account.getId() == -1) {
            LogTimber.tag(TAG).w("account not ready");
            return;
        }

        if (folderInfo == null || folderInfo.isEmpty()) {
            LogTimber.tag(TAG).w("none folders to add");
            return;
        }

        // Folders already stored with sync interval 1 are passed to updateSyncInterval with true;
        // the others are left as they are.
        for (EWSSharedFolderInfo folder : folderInfo) {
            MailboxEntity m = mailboxRepo.findMailbox(account.getId(), folder.getFolderUniqueId());
            if (m.getSyncInterval() == 1) {
                mailboxRepo.updateSyncInterval(m, true);
            }
        }
    }
}
