/*
 * Runs one EWS request for a delegated mailbox's shared folder hierarchy and turns the reply into
 * folder-sync changes that are applied locally. makeupEWSCommand builds the task and command, and
 * handleResponse passes the task result to parseElement. parseElement checks the error code and
 * sync key, then either updates the capability flags or, for an account that is not yet saved,
 * first creates and stores a delegate account. It then turns each shared folder into an add,
 * update or delete element. parse wraps those changes in a successful FolderSyncElement and hands
 * it to the JobFolderHierarchyDelegate, which is rebuilt whenever the account is replaced so it
 * writes under the current account.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.delegate.JobFolderHierarchyDelegate;
import com.brivirix.hd3.api.base.protocol.command.CommandInterruptStatus;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.ChangesElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.CountElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.UpdateElement;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.model.EWSUserInfo;
import com.brivirix.hd3.api.ews.ops.EWSGetUserInfo;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskGetSharedFolderHierarchy;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.api.ews.task.folder.GetSharedFoldersResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.exception.NFALErrorCode;
import com.brivirix.hd3.domain.exception.NFALException;
import com.brivirix.hd3.domain.exception.NFALResponseCode;
import com.brivirix.hd3.domain.manager.NFALManager;
import com.brivirix.hd3.domain.manager.PhotoManager;
import com.brivirix.hd3.domain.model.EWSAccount;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.FolderAttribute;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSChangeType;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.model.nfal.NFALTokenResult;
import com.brivirix.hd3.domain.status.EWSCapability;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Shared folder hierarchy job.
 */
public class EWSJobGetFolderHierarchy extends EWSJob {
    private static final String TAG = "EWSJobGetFolderHierarchy";
    /**
     * Passed unchanged into the shared-hierarchy task built by makeupEWSCommand.
     */
    private final Set<EWSClassType> classTypes;
    private final AccountEntity ownerAccount;
    private final HostAuthEntity hostAuth;
    /**
     * Message of the task result's exception from the most recent parseElement call, or null when
     * that result carried none; each call overwrites it.
     */
    private String errorDetails;
    /**
     * Not final: it starts as the constructor's account and is replaced by the stored delegate
     * entity when parseElement registers an unsaved account, and makeupEWSCommand and the folder
     * checks read whichever value is current.
     */
    private AccountEntity account;
    /**
     * Rebuilt together with account so that parsed changes go to the current account.
     */
    private JobFolderHierarchyDelegate delegate;
    /**
     * Kept so that a replacement delegate can be built with the same callback.
     */
    private JobFolderHierarchyDelegate.Callback callback;

    public EWSJobGetFolderHierarchy(
            final Context context,
            final CommandNotifier commandNotifier,
            final Set<EWSClassType> classTypes,
            final AccountEntity ownerAccount,
            final AccountEntity account,
            final HostAuthEntity hostAuth,
            final JobFolderHierarchyDelegate.Callback callback,
            final DomainFactory domainFactory) {
        super(context, commandNotifier, domainFactory);

        this.classTypes = classTypes;
        this.account = account;
        this.callback = callback;

        // EWS 계정만 허용
        if (account.getProtocolType() != 2) {
            // Any other protocol type aborts construction with the throwable from
            // NPDebug.shouldNotBeHere(). The check runs after classTypes, account and callback are
            // assigned but before the delegate is built.
            throw NPDebug.shouldNotBeHere();
        }
        // May be null, in which case parseElement skips delegate-account registration for an
        // unsaved account.
        this.ownerAccount = ownerAccount;
        this.hostAuth = hostAuth;
        // The first delegate is bound to the constructor's account and to the host address taken
        // from hostAuth.
        this.delegate = createDelegate(context, account, hostAuth, callback, domainFactory);
    }

    /**
     * The interrupt status handed to the delegate answers false to both isStopped and
     * isInterrupted, so nothing from this job signals a stop through that object.
     */
    @NotNull
    private JobFolderHierarchyDelegate createDelegate(Context context, AccountEntity account, HostAuthEntity hostAuth, JobFolderHierarchyDelegate.Callback callback, DomainFactory domainFactory) {
        return new JobFolderHierarchyDelegate(account, hostAuth.getAddress(), domainFactory, callback, new CommandInterruptStatus() {
            @Override
            public boolean isStopped() {
                return false;
            }

            @Override
            public boolean isInterrupted() {
                return false;
            }
        });
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * Casts the result to GetSharedFoldersResult before it looks at the error code, so a result of
     * any other type throws ClassCastException even on failure. A non-zero error code is returned
     * at once with nothing stored. Otherwise it returns 0 after parsing a non-empty folder list, 2
     * when the list is null or empty, and a fixed NFAL code or 2 when registering a new delegate
     * account fails.
     */
    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        int errorCode = result.getErrorCode();
        // Recorded before the error-code check, so details are available even when the method
        // returns early.
        this.errorDetails = result.getException() == null ? null: result.getException().getMessage();
        List<EWSSharedFolderInfo> sharedFolders = ((GetSharedFoldersResult)result).getFolderInfo();
        // Becomes the hierarchy flag of createChangeElements; when it is true, local folders
        // missing from the reply are not turned into deletes.
        boolean canSynchRoot = ((GetSharedFoldersResult)result).canSyncHierarchy();
        String syncKey = ((GetSharedFoldersResult)result).getSyncState();

        LogTimber.tag(TAG).v("Parse result %d", errorCode);
        LogTimber.tag(TAG, account.getId()).i("Shared folder count: %d, errorCode:%d", sharedFolders == null ? 0 : sharedFolders.size(), errorCode);
        if (errorCode != 0) {
            return errorCode;
        }

        // A successful reply must carry a sync key; a null or empty key throws the throwable from
        // NPDebug.shouldNotBeHere().
        if (TextUtils.isEmpty(syncKey)) {
            throw NPDebug.shouldNotBeHere();
        }

        Set<EWSCapability> ewsFlags = ((GetSharedFoldersResult)result).getEWSCapability();
        LogTimber.tag(TAG, account.getId()).i(">>> ewsFlags = %s", ewsFlags);

        // For a null list, and for an empty list on an unsaved account, createEmptyElements yields
        // null and parse does nothing. In every case this branch returns 2 even though the error
        // code was 0.
        if (sharedFolders == null || sharedFolders.isEmpty()) {
            // 공유데이터가 없으므로, 저장된 계정이면 로컬에 쌓여 있는 공유데이터를 삭제 한다.
            if (account.isSaved()) { // 저장계정에 대한 갱신이 일어난 경우
                account.setEwsFlags(EWSCapability.toFlag(ewsFlags));
                mAccountRepository.updateEwsFlags(account, account.getEwsFlags());
            }
            // Example: a saved account with an empty list, canSynchRoot false and two stored
            // non-local mailboxes gets two DeleteElements with a count of 2. With canSynchRoot
            // true it gets a non-null ChangesElement with no deletes and a count of 0.
            parse(syncKey, createEmptyElements(sharedFolders, canSynchRoot));
            return 2;
        }

        // An unsaved account with an owner is first turned into a stored delegate account. An
        // unsaved account without an owner skips both registration and the flag update and is
        // parsed as it stands.
        if (!account.isSaved() && ownerAccount != null) {
            try {
                String pictureKey = null;
                String displayName = null;
                List<String> alias = null;

                // Without an email address no user info is fetched, and the picture key, display
                // name and aliases stay null.
                if (account.getEmailAddress() != null) {
                    EWSGetUserInfo ewsGetUserInfo = new EWSGetUserInfo(mContext, ownerAccount, account.getEmailAddress(), mDomainFactory);
                    // The lookup runs through ownerAccount, and a null result leaves all three
                    // values null.
                    EWSUserInfo userInfo = ewsGetUserInfo.run();
                    if (userInfo != null) {
                        if (!TextUtils.isEmpty(userInfo.getPhoto())) {
                            final PhotoManager photoManager = mDomainFactory.getPhotoManager();
                            // The photo is stored under the account's email address, and the
                            // returned key goes into the new EWSAccount.
                            pictureKey = photoManager.updateAccountPhoto(account.getEmailAddress(), userInfo.getPhoto(), true);
                        }
                        displayName = userInfo.getDisplayName();
                        alias = userInfo.getAliasEmails();
                    }
                }
                EWSAccount ewsAccount = new EWSAccount(mAccountRepository, mHostAuthRepository, ownerAccount, account.getEmailAddress(), ewsFlags, pictureKey, displayName, alias);
                // NFAL registration happens only when the vendor supports it. The token result and
                // its value are set on the EWSAccount before it is stored, and a failed
                // registration ends in the NFALException handler without adding the account.
                if (mDomainFactory.getVendor().isSupportNFAL()) {
                    final NFALManager nfalManager = mDomainFactory.getNFALManager();
                    final NFALTokenResult nfalResult = nfalManager.registerNFAL(ewsAccount.toBuild());
                    ewsAccount.setNfalResult(nfalResult);
                    ewsAccount.setNfalValue(nfalResult.getValue());
                }

                // addDelegate returns the stored entity. Both account and delegate are swapped so
                // that the folder checks, parse below and any later makeupEWSCommand call use it.
                AccountEntity accountEntity = mAccountRepository.addDelegate(ewsAccount);
                this.account = accountEntity;
                this.delegate = createDelegate(mContext, accountEntity, hostAuth, callback, mDomainFactory);
            } catch (NFALException e) {
                // Response codes are compared before the error code, and any unmatched NFAL
                // failure returns 65696. The account is not added and no folders are parsed.
                LogTimber.wtf(e);
                if (e.getResponseCode() == NFALResponseCode.AlreadyRegisterAccount) {
                    return 65697;
                } else if (e.getResponseCode() == NFALResponseCode.WorkspaceClose) {
                    return 65698;
                } else if (e.getErrorCode() == NFALErrorCode.ErrorWorkspaceExpired) {
                    return 65699;
                } else {
                    return 65696;
                }
            } catch (Exception e) {
                // Any other failure, from the user-info lookup, the photo update or addDelegate,
                // returns 2 with no folders parsed.
                LogTimber.wtf(e);
                return 2;
            }
        } else if (account.isSaved()) {
            // A saved account only has its capability flags rewritten from this reply, both on the
            // entity and in the repository.
            account.setEwsFlags(EWSCapability.toFlag(ewsFlags));
            mAccountRepository.updateEwsFlags(account, account.getEwsFlags());
        }

        // Reaching here means errorCode is 0, so a successful parse returns 0.
        parse(syncKey, createChangeElements(sharedFolders, canSynchRoot));
        return errorCode;
    }

    /**
     * A null ChangesElement means there is nothing to apply, and the delegate is never called.
     */
    private void parse(String syncKey, ChangesElement changesElement) throws EWSResponseException {
        if (changesElement == null) {
            return;
        }

        // The status is SUCCESS because every failing reply has already returned in parseElement.
        FolderSyncElement topElement = FolderSyncElement.createInstance(
                StatusElement.SUCCESS, syncKey, changesElement);

        try {
            // Any exception from the delegate, checked or unchecked, has its stack trace printed
            // and is rethrown wrapped in EWSResponseException.
            delegate.parseElement(topElement);
        } catch (Exception e) {
            e.printStackTrace();
            throw new EWSResponseException(e);
        }
    }

   /**
    * Called here only for a null or empty list. With an empty list on a saved account, only the
    * local-folder comparison in createChangeElements can produce elements, all of them deletes.
    */
   private ChangesElement createEmptyElements(List<EWSSharedFolderInfo> sharedFolders, boolean canSynchRoot) {
        if (sharedFolders == null) {
            return null;
        }

        // 저장된 계정만 delete element 추가 가능하다.
        if (account.isSaved()) {
            return createChangeElements(sharedFolders, canSynchRoot);
        }

        return null;
    }

    /**
     * Each folder's change type must be non-null for the switch; folders of other change types
     * produce no element but are still included in the count.
     */
    private ChangesElement createChangeElements(
            final List<EWSSharedFolderInfo> sharedFolders,
            final boolean hierarchy) {
        final List<AddElement> adds = Lists.newArrayList();
        final List<DeleteElement> deletes = Lists.newArrayList();
        final List<UpdateElement> updates = Lists.newArrayList();

        for (EWSSharedFolderInfo sharedFolder : sharedFolders) {
            EWSChangeType changeType = sharedFolder.getChangeType();

            switch (changeType) {
                case Update: {
                    updates.add(createUpdateElement(sharedFolder));
                    break;
                }
                case Create: {
                    adds.add(createAddElement(sharedFolder));
                    break;
                }
                case Delete: {
                    deletes.add(createDeleteElement(sharedFolder.getFolderUniqueId()));
                    break;
                }
            }
        }

        // 서버에 없는 로컬 폴더를 삭제 대상으로 추가한다.
        int deleteCount = 0;
        // Each stored mailbox reference that is not a local folder and whose server id matches no
        // folder unique id in the reply becomes a delete. A reply entry of type Delete counts as a
        // match, so the same id is not deleted twice, and TextUtils.equals treats two null ids as
        // equal.
        if (hierarchy == false && account.isSaved()) {
            List<MailboxEntity> localFolders = mMailboxRepository.getMailboxReference(account.getId(), false);
            for (MailboxEntity localFolder : localFolders) {
                boolean has = false;
                if (localFolder.isLocalFolder(2)) {
                    continue;
                }
                for (EWSSharedFolderInfo sharedFolder : sharedFolders) {
                    if (TextUtils.equals(localFolder.getServerId(), sharedFolder.getFolderUniqueId())) {
                        has = true;
                        break;
                    }
                }
                if (!has) {
                    deleteCount++;
                    deletes.add(createDeleteElement(localFolder.getServerId()));
                }
            }
        }

        // Example: a reply with one Create and two Update entries plus two unmatched local folders
        // gives one add, two updates and two deletes, with a count of 3 + 2 = 5.
        final CountElement countElement = new CountElement(sharedFolders.size() + deleteCount);
        return new ChangesElement(countElement, adds, deletes, updates);
    }

    /**
     * The folder type is mapped to its EAS type by the current delegate and passed as a string.
     * The server permission and EWS info are passed through, and the attribute is always
     * DefaultAttr.
     */
    private UpdateElement createUpdateElement(EWSSharedFolderInfo sharedFolderInfo) {
        NxFolderPermission serverPermission = sharedFolderInfo.getPermission();
        return new UpdateElement(
                sharedFolderInfo.getFolderUniqueId(),
                sharedFolderInfo.getParentFolderId(),
                null,
                sharedFolderInfo.getDisplayName(),
                String.valueOf(delegate.getMailboxTypeToEASType(sharedFolderInfo.getFolderType())),
                serverPermission,
                sharedFolderInfo.getEwsInfo(),
                null,
                null,
                FolderAttribute.DefaultAttr,
                null);
    }

    private DeleteElement createDeleteElement(String serverFolderId) {
        return new DeleteElement(serverFolderId);
    }

    /**
     * Built like the update element but without its third argument, using the same delegate type
     * mapping, permission, EWS info and DefaultAttr.
     */
    private AddElement createAddElement(EWSSharedFolderInfo sharedFolderInfo) {
        NxFolderPermission serverPermission = sharedFolderInfo.getPermission();
        return new AddElement(
                sharedFolderInfo.getFolderUniqueId(),
                sharedFolderInfo.getParentFolderId(),
                sharedFolderInfo.getDisplayName(),
                String.valueOf(delegate.getMailboxTypeToEASType(sharedFolderInfo.getFolderType())),
                serverPermission,
                sharedFolderInfo.getEwsInfo(),
                null,
                null,
                FolderAttribute.DefaultAttr,
                null,
                null
                );
    }

    /**
     * Uses the current account field, so after a delegate account has been registered the task
     * targets the stored entity. The command kind is GET_SHARED_CALENDAR_FOLDERS whatever
     * classTypes holds.
     */
    @Override
    protected EWSCommandBase makeupEWSCommand(Properties props)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");

        EWSTaskGetSharedFolderHierarchy ewsTask = new EWSTaskGetSharedFolderHierarchy(
                mContext,
                mDomainFactory,
                classTypes,
                account,
                ownerAccount);

        return new EWSCommandGeneral(mDomainFactory, props, ewsTask, EWSCommandBase.EWSCommand.GET_SHARED_CALENDAR_FOLDERS);
    }

    /**
     * The request itself is not read; the job's result code is whatever parseElement returns.
     */
    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException,
            IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }
}
