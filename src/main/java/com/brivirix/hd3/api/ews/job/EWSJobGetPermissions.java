/*
 * Fetches folder permissions for a list of folders over EWS and converts each reply into an
 * NxFolderPermission keyed by folder id. makeupEWSCommand builds the permissions task from the
 * alias set and folder list, handleResponse passes the task result to parseElement, and callers
 * read the collected map through getPermissions. When a folder's reply carries an explicit
 * FolderPermission, that is used, and owner status grants delete, edit and subfolder rights.
 * Otherwise the effective-rights set is read one flag at a time.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTaskGetPermissions;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kotlin.Pair;

import microsoft.exchange.webservices.data.core.enumeration.permission.PermissionScope;
import microsoft.exchange.webservices.data.core.enumeration.permission.folder.FolderPermissionReadAccess;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.property.complex.FolderPermission;

public class EWSJobGetPermissions extends EWSJob {
    private static final String TAG = "EWSJobGetPermissions";
    private final Set<String> alias;
    private final List<PermissionFolderInfo> folders;
    private final EWSClassType ewsClassType;
    /**
     * Filled by parseElement and never cleared, so entries from repeated parses accumulate and a
     * repeated folder id keeps the last permission written.
     */
    private HashMap<EWSSharedFolderInfo.FolderId, NxFolderPermission> nxPermissions = new HashMap<>();
    private String errorDetails;

    public EWSJobGetPermissions(
            final Context context,
            final CommandNotifier commandNotifier,
            final Set<String> alias,
            final List<PermissionFolderInfo> folders,
            final EWSClassType ewsClassType,
            final DomainFactory domainFactory) {
        super(context, commandNotifier, domainFactory);
        this.alias = alias;
        this.folders = folders;
        this.ewsClassType = ewsClassType;
    }

    @Override
    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * The result must be a GetPermissionsResult or the cast throws. The error details are recorded
     * first, and a null or empty permission map returns the error code with nothing added.
     * Otherwise the error code is returned unchanged after all entries are stored.
     */
    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        LogTimber.tag(TAG).v("parseElement()");
        int errorCode = result.getErrorCode();
        this.errorDetails = result.getException() == null ? null: result.getException().getMessage();
        HashMap<PermissionFolderInfo, Pair<FolderPermission, EnumSet<EffectiveRights>>> pairs = ((EWSTaskGetPermissions.GetPermissionsResult)result).getPermissionInfo();

        if (pairs == null || pairs.isEmpty()) {
            return errorCode;
        }

        for (Map.Entry<PermissionFolderInfo, Pair<FolderPermission, EnumSet<EffectiveRights>>> entry : pairs.entrySet()) {
            final PermissionFolderInfo folderInfo = entry.getKey();
            final Pair<FolderPermission, EnumSet<EffectiveRights>> permissions = entry.getValue();
            final FolderPermission folderPermission = permissions.getFirst();
            final EnumSet<EffectiveRights> effectiveRights = permissions.getSecond();

            boolean isOwner = false;
            boolean isCreatable = false;
            boolean isDeletable = false;
            boolean isEditable = false;
            boolean isHierarchy = false;
            int readAccessLevel = 0;

            if (folderPermission != null) {
                isOwner = folderPermission.getIsFolderOwner();
                isCreatable = folderPermission.getCanCreateItems();
                // Ownership forces delete, edit and subfolder rights to true, but the create right
                // still comes from getCanCreateItems even for an owner. Example: a non-owner whose
                // DeleteItems scope is Owned gets isDeletable false, because only the All scope
                // counts.
                isDeletable = isOwner ? true : folderPermission.getDeleteItems() == PermissionScope.All;
                isEditable = isOwner ? true : folderPermission.getEditItems() == PermissionScope.All;
                isHierarchy = isOwner ? true : folderPermission.getCanCreateSubFolders();
                readAccessLevel = convertToReadAccessLevel(folderPermission);
            } else {
                // Without a FolderPermission the effective-rights set must be non-null, isOwner
                // stays false and each right is set only if its flag is present.
                readAccessLevel = convertToReadAccessLevel(effectiveRights);
                if (effectiveRights.contains(EffectiveRights.Delete)) {
                    isDeletable = true;
                }
                if (effectiveRights.contains(EffectiveRights.Modify)) {
                    isEditable = true;
                }
                if (effectiveRights.contains(EffectiveRights.CreateContents)) {
                    isCreatable = true;
                }
                if (effectiveRights.contains(EffectiveRights.CreateHierarchy)) {
                    isHierarchy = true;
                }
            }

            final EWSSharedFolderInfo.FolderId folderId = folderInfo.getFolderId();
            final boolean isPublicFolder = folderInfo.isPublicFolder();
            // The public-folder flag comes from the requested folder info, and the seventh
            // constructor value is always false here.
            nxPermissions.put(folderId, new NxFolderPermission(isOwner,
                    isCreatable, isDeletable, isEditable, isHierarchy, isPublicFolder, false, readAccessLevel));
        }


        return errorCode;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties props)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        LogTimber.tag(TAG).v("makeupEWSCommand()");

        EWSTaskGetPermissions ewsTask = new EWSTaskGetPermissions(
                mContext,
                mDomainFactory,
                alias,
                folders);

        return new EWSCommandGeneral(mDomainFactory, props, ewsTask, EWSCommandBase.EWSCommand.GET_FOLDER_PERMISSIONS);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse response)
            throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException,
            IOException {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = response.getResult();
        return parseElement(result);
    }

    /**
     * Returns the live map, so later parses change what a caller already holds.
     */
    public HashMap<EWSSharedFolderInfo.FolderId, NxFolderPermission> getPermissions() {
        return nxPermissions;
    }

    // 0: none, 1: time only, 2: time/subject/location, 3: full details
    private int convertToReadAccessLevel(EnumSet<EffectiveRights> effectiveRights) {
        int accessLevel = 0;
        if (effectiveRights.contains(EffectiveRights.Read)) {
            accessLevel = 3;
        } else if (effectiveRights.contains(EffectiveRights.ViewPrivateItems)) {
            accessLevel = 2;
        } else if (effectiveRights.contains(EffectiveRights.ViewTimeOnly)) {
            accessLevel = 1;
        }
        return accessLevel;
    }

    /**
     * An invisible folder gives 0 whatever its read access, and a null read access gives 0.
     * Example: a visible folder with TimeAndSubjectAndLocation gives 2.
     */
    private int convertToReadAccessLevel(FolderPermission permission) {
        int value = 0;
        final boolean folderVisible = permission.getIsFolderVisible();
        if (folderVisible) {
            final FolderPermissionReadAccess readAccess = permission.getReadItems();
            if (readAccess != null) {
                if (readAccess == FolderPermissionReadAccess.None) {
                    value = 0;
                } else if (readAccess == FolderPermissionReadAccess.TimeOnly) {
                    value = 1;
                } else if (readAccess == FolderPermissionReadAccess.TimeAndSubjectAndLocation) {
                    value = 2;
                } else if (readAccess == FolderPermissionReadAccess.FullDetails) {
                    value = 3;
                }
            }
        }
        return value;
    }
}
