/*
 * Builds the list of folders another user (the initiator) shares with the delegate account.
 * execute first asks getFolders for an incremental hierarchy sync from the initiator's mailbox
 * root. When the sync works, each folder change becomes an EWSSharedFolderInfo, and well-known
 * folders are recognised by comparing ids with folders bound up front. When the sync returns null,
 * execute falls back to binding each well-known folder, listing its descendants and repairing the
 * locally stored server ids. The flags and newSyncState are set during execute, so their getters
 * only mean something after execute returns.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.api.ews.extension.FolderBindExtensionKt;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSChangeType;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.model.ews.PermissionRights;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.core.enumeration.sync.ChangeType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.sync.ChangeCollection;
import microsoft.exchange.webservices.data.sync.FolderChange;

import org.jetbrains.annotations.NotNull;

public class GetSharedFolderHierarchy extends AbstractGetSharedMailbox<SharedFolderParam.HierarchyParam> {
    private static final String TAG = "GetSharedFoldersFromInitiator";

    /**
     * True when the delegate may send from the initiator's mailbox. getFolders sets it to true
     * when the sync succeeds, and execute then overwrites it from the Sent folder's rights
     * whenever the Sent folder could be bound.
     */
    private boolean sendMail = false;
    /**
     * True only when the owner's permission on the initiator's root folder includes
     * CreateHierarchy. It stays false when the root folder cannot be bound.
     */
    private boolean rootFolderManage = false;
    /**
     * Set to true only when syncFolderHierarchy returns without a ServiceResponseException.
     */
    private boolean canSyncHierarchy = false;
    /**
     * Holds the server's sync state after a successful sync, or "1" after the fallback path. It
     * stays null until execute has run.
     */
    private String newSyncState;
    private final AccountEntity account;
    /**
     * Its email address selects whose permission entries createSharePermission reads from each
     * folder.
     */
    private final AccountEntity ownerAccount;

    /**
     * Guarantees that both accounts are non-null once construction finishes. When no owner is
     * passed and account carries a positive owner key, the owner is loaded through accountRepo.
     * With a null owner and a key of 0, the check below throws.
     */
    public GetSharedFolderHierarchy(Context context,
                                    ExchangeService service,
                                    AccountEntity account,
                                    AccountEntity ownerAccount,
                                    Set<EWSClassType> allowClassTypes,
                                    DomainFactory domainFactory) {
        super(context, service, allowClassTypes, domainFactory);

        this.account = account;
        if (account == null) {
            throw NPDebug.shouldNotBeHere();
        }
        if (ownerAccount == null && account.getOwnerAccountKey() > 0) {
            this.ownerAccount = accountRepo.getAccount(account.getOwnerAccountKey());
        } else {
            this.ownerAccount = ownerAccount;
        }

        if (this.ownerAccount == null) {
            throw NPDebug.shouldNotBeHere();
        }
    }

    /**
     * Pairs each well-known folder with the mailbox type code stored locally. execute uses these
     * codes on both the sync path and the fallback path.
     */
    enum EWSPairFolderType {
        Inbox(WellKnownFolderName.Inbox, 0),
        Sent(WellKnownFolderName.SentItems, 5),
        Trash(WellKnownFolderName.DeletedItems, 6),
        Draft(WellKnownFolderName.Drafts, 3),
        Calendar(WellKnownFolderName.Calendar, 65),
        Contacts(WellKnownFolderName.Contacts, 66),
        Notes(WellKnownFolderName.Notes, 72),
        Tasks(WellKnownFolderName.Tasks, 67);

        final int type;
        final WellKnownFolderName name;

        EWSPairFolderType(WellKnownFolderName name, int type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * getFolders runs first because its result picks the path: a non-null change collection means
     * sync mapping, and null means the well-known-folder fallback.
     */
    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam.HierarchyParam params) throws Exception {
        final String initiatorSmtpAddress = params.getEmailAddress();
        final ChangeCollection<FolderChange> changeItems = getFolders(params);
        // -1 only marks the fallback path in the log.
        final int count = changeItems != null ? changeItems.getCount() : -1;

        LogTimber.tag(TAG).i("prepareBatchSync() count = %d", count);

        // All nine well-known folders are bound before the folders are mapped. Any of them may be
        // null, and null simply never matches in equalFolderId and is skipped by collectFolder.
        // Outbox is used only on the sync path.
        final Folder inboxFolder = bindFolder(context, service, WellKnownFolderName.Inbox, initiatorSmtpAddress);
        final Folder sentFolder = bindFolder(context, service, WellKnownFolderName.SentItems, initiatorSmtpAddress);
        final Folder trashFolder = bindFolder(context, service, WellKnownFolderName.DeletedItems, initiatorSmtpAddress);
        final Folder draftFolder = bindFolder(context, service, WellKnownFolderName.Drafts, initiatorSmtpAddress);
        final Folder calendarFolder = bindFolder(context, service, WellKnownFolderName.Calendar, initiatorSmtpAddress);
        final Folder contactsFolder = bindFolder(context, service, WellKnownFolderName.Contacts, initiatorSmtpAddress);
        final Folder notesFolder = bindFolder(context, service, WellKnownFolderName.Notes, initiatorSmtpAddress);
        final Folder tasksFolder = bindFolder(context, service, WellKnownFolderName.Tasks, initiatorSmtpAddress);
        final Folder outboxFolder = bindFolder(context, service, WellKnownFolderName.Outbox, initiatorSmtpAddress);

        // root folder 에 대한 permission 체크
        final FolderId rootFolderId;
        rootFolderId = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(initiatorSmtpAddress));

        // When the bind fails the result is null, and rootFolderManage keeps its false value.
        final Folder rootFolder = FolderBindExtensionKt.safeBind(this.service, rootFolderId, true);
        if (rootFolder != null) {
            // Passing false reads the permissions already loaded on rootFolder instead of binding
            // the folder again.
            final EnumSet<PermissionRights> permission = this.createSharePermission(rootFolder, false);
            this.rootFolderManage = permission.contains(PermissionRights.CreateHierarchy);
        }

        // When the Sent folder cannot be bound, sendMail keeps what getFolders left: true after a
        // successful sync, false otherwise.
        if (sentFolder != null) {
            try {
                EnumSet<EffectiveRights> effectRights = FolderBindExtensionKt.getSafeEffectiveRights(sentFolder);
                final EffectiveRights checkItem;
                if (changeItems != null) {
                    // 계층 동기화가 된 경우 Sent folder의 CreateAssociated 권한으로 송신 가능 여부를 판단한다.
                    checkItem = EffectiveRights.CreateAssociated;
                } else {
                    // Without a hierarchy sync, sending is judged by the right to create contents
                    // in Sent.
                    checkItem = EffectiveRights.CreateContents;
                }
                if (effectRights.contains(checkItem)) {
                    this.sendMail = true;
                } else {
                    this.sendMail = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.sendMail = false;
            }
        }

        List<EWSSharedFolderInfo> items = Lists.newArrayList();
        final String initiatorName = resolveUsername(service, initiatorSmtpAddress, initiatorSmtpAddress);
        if (changeItems != null) {
            for (FolderChange change : changeItems) {
                final ChangeType changeType = change.getChangeType();
                Folder folder = change.getFolder();
                // A delete entry gets type 1, no permissions and only its unique id. The folder is
                // null, so the check below then skips the rest of the loop.
                if (folder == null && changeType == ChangeType.Delete) {
                    // A deleted folder comes with its id only.
                    items.add(new EWSSharedFolderInfo(null, null, null, change.getFolderId().getUniqueId(), initiatorSmtpAddress,
                            initiatorName, null, 1, null, EWSChangeType.Delete, EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, false));
                }
                // Non-delete changes that carry no folder object are dropped.
                if (folder == null) {
                    continue;
                }
                if (!containAllowFolderType(folder)) {
                    LogTimber.debugLog("disallow folder type [%s]", folder.getFolderClass());
                    continue;
                }

                String folderType = folder.getFolderClass();
                EWSClassType ewsClassType = EWSClassType.ofOrNull(folderType);
                String parentFolderId = folder.getParentFolderId().getUniqueId();
                String displayName = folder.getDisplayName();
                // 1 is the generic type. It is replaced by a well-known code when the ids match;
                // for example, a change whose id equals sentFolder's id gets type 5.
                int type = 1;

                if (equalFolderId(inboxFolder, folder)) {
                    type = EWSPairFolderType.Inbox.type;
                } else if (equalFolderId(sentFolder, folder)) {
                    type = EWSPairFolderType.Sent.type;
                } else if (equalFolderId(trashFolder, folder)) {
                    type = EWSPairFolderType.Trash.type;
                } else if (equalFolderId(draftFolder, folder)) {
                    type = EWSPairFolderType.Draft.type;
                } else if (equalFolderId(calendarFolder, folder)) {
                    type = EWSPairFolderType.Calendar.type;
                } else if (equalFolderId(contactsFolder, folder)) {
                    type = EWSPairFolderType.Contacts.type;
                } else if (equalFolderId(notesFolder, folder)) {
                    type = EWSPairFolderType.Notes.type;
                } else if (equalFolderId(tasksFolder, folder)) {
                    type = EWSPairFolderType.Tasks.type;
                } else if (equalFolderId(folder, outboxFolder)) {
                    type = 4;
                }

                // Only folders that matched no well-known id take their type from the folder
                // class. If toUserType yields -1, the change is dropped entirely.
                if (ewsClassType != null && type == 1) {
                    type = ewsClassType.toUserType();
                    if (type == -1) {
                        LogTimber.debugLog("folder type = none [%s]", folder.getFolderClass());
                        continue;
                    }
                }

                // Permissions come from the synced folder without another bind, because getFolders
                // requested FolderSchema.Permissions in its property set.
                EWSSharedFolderInfo ewsFolderInfo = new EWSSharedFolderInfo(
                        ewsClassType,
                        displayName,
                        parentFolderId,
                        folder.getId().getUniqueId(),
                        initiatorSmtpAddress,
                        initiatorName,
                        null,
                        type,
                        createSharePermission(folder, false),
                        EWSConverterKt.toEWSChangeType(changeType),
                        EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder,
                        false);

                items.add(ewsFolderInfo);
            }
        } else {
            // The local account for the initiator's address decides Create or Update for each
            // well-known folder. collectFolder also uses it to correct stored server ids.
            AccountEntity initiatorAccount = accountRepo.getAccount(initiatorSmtpAddress);
            // default
            ChangeType changeTypeInbox = ChangeType.Create;
            ChangeType changeTypeSent = ChangeType.Create;
            ChangeType changeTypeDraft = ChangeType.Create;
            ChangeType changeTypeTrash = ChangeType.Create;
            ChangeType changeTypeCalendar = ChangeType.Create;
            ChangeType changeTypeContacts = ChangeType.Create;
            ChangeType changeTypeNotes = ChangeType.Create;
            ChangeType changeTypeTasks = ChangeType.Create;

            if (initiatorAccount != null) {
                changeTypeInbox = getChangeType(initiatorAccount, EWSPairFolderType.Inbox.type);
                changeTypeSent = getChangeType(initiatorAccount, EWSPairFolderType.Sent.type);
                changeTypeTrash = getChangeType(initiatorAccount, EWSPairFolderType.Trash.type);
                changeTypeDraft = getChangeType(initiatorAccount, EWSPairFolderType.Draft.type);
                changeTypeCalendar = getChangeType(initiatorAccount, EWSPairFolderType.Calendar.type);
                changeTypeContacts = getChangeType(initiatorAccount, EWSPairFolderType.Contacts.type);
                changeTypeNotes = getChangeType(initiatorAccount, EWSPairFolderType.Notes.type);
                changeTypeTasks = getChangeType(initiatorAccount, EWSPairFolderType.Tasks.type);
            }

            // Descendants are collected separately and appended after all well-known folders, so
            // the well-known entries come first in the result.
            List<EWSSharedFolderInfo> childItems = Lists.newArrayList();
            collectFolder(items, childItems, initiatorSmtpAddress, inboxFolder, EWSPairFolderType.Inbox, initiatorName, initiatorAccount, changeTypeInbox, true);
            collectFolder(items, childItems, initiatorSmtpAddress, sentFolder, EWSPairFolderType.Sent, initiatorName, initiatorAccount, changeTypeSent, true);
            // traceChild is false here, so no subfolders of Deleted Items are listed.
            collectFolder(items, childItems, initiatorSmtpAddress, trashFolder, EWSPairFolderType.Trash, initiatorName, initiatorAccount, changeTypeTrash, false);
            collectFolder(items, childItems, initiatorSmtpAddress, draftFolder, EWSPairFolderType.Draft, initiatorName, initiatorAccount, changeTypeDraft, true);

            collectFolder(items, childItems, initiatorSmtpAddress, calendarFolder, EWSPairFolderType.Calendar, initiatorName, initiatorAccount, changeTypeCalendar, true);
            collectFolder(items, childItems, initiatorSmtpAddress, contactsFolder, EWSPairFolderType.Contacts, initiatorName, initiatorAccount, changeTypeContacts, true);
            collectFolder(items, childItems, initiatorSmtpAddress, notesFolder, EWSPairFolderType.Notes, initiatorName, initiatorAccount, changeTypeNotes, true);
            collectFolder(items, childItems, initiatorSmtpAddress, tasksFolder, EWSPairFolderType.Tasks, initiatorName, initiatorAccount, changeTypeTasks, true);

            if (!childItems.isEmpty()) {
                items.addAll(childItems);
            }
        }
        if (changeItems != null) {
            this.newSyncState = changeItems.getSyncState();
        } else {
            this.newSyncState = "1";
        }
        return items;
    }

    /**
     * Only meaningful after execute, since getFolders sets the flag.
     */
    public boolean canSyncHierarchy() {
        return this.canSyncHierarchy;
    }

    /**
     * Does nothing for a null folder. Otherwise it adds the well-known entry to items and, when
     * traceChild is set, adds all accepted descendants to childItems. If a local mailbox of the
     * same type exists, its server id is then updated to the folder's current unique id.
     */
    private void collectFolder(List<EWSSharedFolderInfo> items, List<EWSSharedFolderInfo> childItems, String initiatorSmtpAddress, Folder folder, EWSPairFolderType type, String initiatorName, AccountEntity initiatorAccount, ChangeType changeType, boolean traceChild) throws ServiceLocalException {
        if (folder != null) {
            items.add(createEWSSharedFolderInfo(initiatorSmtpAddress, folder, type, initiatorName, changeType));

            if (traceChild) {
                childItems.addAll(getChildFolders(folder, initiatorSmtpAddress, initiatorName));
            }

            if (initiatorAccount != null) {
                MailboxEntity mailbox = mailboxRepo.getMailboxByAccountIdAndType(initiatorAccount.getId(), type.type);

                // TextUtils.equals treats null as a value, so a mailbox with no stored server id
                // is also updated. A mailbox whose id already matches is left untouched.
                if (mailbox != null && !TextUtils.equals(mailbox.getServerId(), folder.getId().getUniqueId())) {
                    mailboxRepo.updateServerId(mailbox, folder.getId().getUniqueId());
                }
            }
        }
    }

    /**
     * Returns accepted descendants of baseFolder from a single deep search whose view asks for at
     * most 1000 folders. Any exception is swallowed, leaving an empty list or the entries
     * collected so far.
     */
    private List<EWSSharedFolderInfo> getChildFolders(Folder baseFolder, String address, String name) {
        List<EWSSharedFolderInfo> childItems = Lists.newArrayList();

        try {
            FolderView fv = new FolderView(1000);
            fv.setTraversal(FolderTraversal.Deep);
            FindFoldersResults folders = baseFolder.findFolders(fv);

            ArrayList<Folder> items = folders.getFolders();
            for (Folder f : items) {
                if (!containAllowFolderType(f)) {
                    continue;
                }
                // Unlike the sync path, there is no generic type 1 here: folders with an unknown
                // class, or a class mapping to -1, are skipped.
                EWSClassType classType = EWSClassType.ofOrNull(f.getFolderClass());
                if (classType == null) {
                    continue;
                }
                int type = classType.toUserType();

                if (type == -1) {
                    continue;
                }
                EWSChangeType changeType = EWSChangeType.Create;
                // Update is chosen when the delegate account (not the initiator) already stores a
                // folder with this server id.
                if (mailboxRepo.hasExistFolder(account.getId(), f.getId().getUniqueId())) {
                    changeType = EWSChangeType.Update;
                }
                // requestPermission is true, so each descendant is bound again to load its
                // permissions.
                EWSSharedFolderInfo ewsFolderInfo = new EWSSharedFolderInfo(EWSClassType.ofOrNull(f.getFolderClass()),
                    f.getDisplayName(),
                    f.getParentFolderId().getUniqueId(),
                    f.getId().getUniqueId(),
                    address,
                    name,
                    null,
                    type,
                    createSharePermission(f, true),
                    changeType,
                    EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, false);

                childItems.add(ewsFolderInfo);

                EWSDebugUtils.printFolder(f);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return childItems;
    }

    /**
     * With requestPermission the folder is bound again by id so that its permissions are loaded;
     * otherwise the given folder is used as is. Either way, only the entries for the owner
     * account's address are turned into rights.
     */
    private EnumSet<PermissionRights> createSharePermission(Folder f, boolean requestPermission) throws ServiceLocalException {
        Folder permissionFolder = f;
        if (requestPermission) {
            permissionFolder = FolderBindExtensionKt.safeBind(service, f.getId(), true);
        }
        return FolderBindExtensionKt.getSafePermissionList(permissionFolder, ownerAccount.getEmailAddress());
    }


    /**
     * findMailboxOfType returns -1 when the initiator has no local mailbox of that type, which
     * gives Create; any other id gives Update.
     */
    private ChangeType getChangeType(AccountEntity initiatorAccount, int mailboxType) {
        long id = mailboxRepo.findMailboxOfType(initiatorAccount.getId(), mailboxType);
        if (id != -1) {
            return ChangeType.Update;
        }
        return ChangeType.Create;
    }

    private FolderId createFolderId(WellKnownFolderName folderName, String initiatorSmtpAddress) {
        return new FolderId(folderName, new Mailbox(initiatorSmtpAddress));
    }

    /**
     * Builds the entry for one well-known folder, using the pair's type code instead of a
     * class-derived type. If the class is unknown and the pair's name is MsgFolderRoot, the entry
     * is shown as the initiator's root: it takes the initiator's name, the IPFRoot class and no
     * parent. Permissions are always read from a fresh bind.
     */
    @NotNull
    private EWSSharedFolderInfo createEWSSharedFolderInfo(String initiatorSmtpAddress, Folder folder, EWSPairFolderType pairType, String initiatorName, ChangeType changeType) throws ServiceLocalException {
        FolderId sharedFolderId = createFolderId(pairType.name, initiatorSmtpAddress);

        String folderType = folder.getFolderClass();
        EWSClassType ewsClassType = EWSClassType.ofOrNull(folderType);
        String parentFolderId = folder.getParentFolderId().getUniqueId();
        String displayName = folder.getDisplayName();

        if (ewsClassType == null && sharedFolderId.getFolderName() == WellKnownFolderName.MsgFolderRoot) {
            displayName = initiatorName;
            ewsClassType = EWSClassType.IPFRoot;
            parentFolderId = null;
        }

        EWSDebugUtils.printFolder(folder);

        return new EWSSharedFolderInfo(ewsClassType,
                displayName,
                parentFolderId,
                folder.getId().getUniqueId(),
                initiatorSmtpAddress,
                initiatorName,  // Email account name
                null,
                pairType.type,
                createSharePermission(folder, true),
                EWSConverterKt.toEWSChangeType(changeType),
                EWSSharedFolderInfo.FolderId.AssociateType.AssociateFolder, false);
    }

    /**
     * Compares folders by unique id only. A null folder never matches, while two folders whose ids
     * are both null do compare equal, because TextUtils.equals(null, null) is true.
     */
    private boolean equalFolderId(Folder src, Folder target) {
        if (src == null || target == null) {
            return false;
        }
        FolderId srcId = src.getId();
        FolderId targetId = target.getId();
        return TextUtils.equals(srcId != null ? srcId.getUniqueId() : null,
                targetId != null ? targetId.getUniqueId() : null);
    }

    public String getNewSyncState() {
        return newSyncState;
    }

    /**
     * Syncs the initiator's folder hierarchy from the mailbox root, starting from the caller's
     * stored state. The properties include Permissions so mapped folders need no extra bind. Any
     * ServiceResponseException yields null; the not-found case only skips printing the stack
     * trace. Other exceptions propagate to execute.
     */
    public ChangeCollection<FolderChange> getFolders(SharedFolderParam.HierarchyParam params) throws Exception {
        ChangeCollection<FolderChange> items;

        try {
            final String initiatorSmtpAddress = params.getEmailAddress();
            final FolderId rootFolderId = new FolderId(WellKnownFolderName.MsgFolderRoot, new Mailbox(initiatorSmtpAddress));
            String state = params.getSyncState();

            // 1. initialSync, 2. haveChanged
            items = this.service.syncFolderHierarchy(rootFolderId,
                new PropertySet(BasePropertySet.FirstClassProperties, FolderSchema.Permissions), state);

            // These flags are set only after the sync call has returned.
            this.sendMail = true;
            this.canSyncHierarchy = true;

        } catch (ServiceResponseException exception) {
            if (exception.getMessage() != null &&
                exception.getMessage().contains("The specified object was not found in the store")) {
                return null;
            }
            exception.printStackTrace();
            return null;
        }

        return items;
    }

    /**
     * After a successful execute this reflects the Sent-folder rights check, or the sync result if
     * Sent could not be bound.
     */
    public boolean isSendMail() {
        return sendMail;
    }

    /**
     * Set only by execute, from the root folder's CreateHierarchy permission.
     */
    public boolean isRootFolderManage() {
        return rootFolderManage;
    }
}
