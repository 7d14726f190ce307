/*
 * Background task that finds which permission entry on a shared folder applies to the current
 * user. Folders flagged free/busy-only or read-only get a fixed rights set without any server
 * call. Any other folder is bound, its effective rights are read and its permission list is
 * scanned. An entry whose primary SMTP address is one of the aliases wins; otherwise the entry for
 * the standard user named Default is used. Exceptions are kept for getException instead of being
 * thrown.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.extension.FolderBindExtensionKt;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.api.ews.utils.EWSDebugUtils;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.StandardUser;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.FolderPermission;

public class EWSFolderPermissionBindThread extends AbstractEWSThread {
    private static final String TAG = EWSFolderPermissionBindThread.class.getSimpleName();

	/**
	 * Addresses that count as the current user, checked with Set.contains against each entry's
	 * primary SMTP address.
	 */
	private final Set<String> alias;
	private final PermissionFolderInfo folder;
    private FolderPermission folderPermission;
    private EnumSet<EffectiveRights> effectiveRights;
    private Exception exception;

    public EWSFolderPermissionBindThread(Set<String> alias, PermissionFolderInfo folder) {
        super();
        this.alias = alias;
        this.folder = folder;
        this.folderPermission = null;
        this.exception = null;
    }

	@Override
	public void execute(Context context, ExchangeService service) {
        try {
            final EWSSharedFolderInfo.FolderId folderId = this.folder.getFolderId(); 
            // Free/busy-only is checked before read-only, so a folder with both flags gets
            // ViewTimeOnly. In both early returns, folderPermission stays null.
            if (folderId.isFreeBusyOnly()) {
                this.effectiveRights = EnumSet.of(EffectiveRights.ViewTimeOnly);
                return;
            }
            if (folderId.isReadOnly()) {
                this.effectiveRights = EnumSet.of(EffectiveRights.Read);
                return;
            }
            
			final Folder f = FolderBindExtensionKt.safeBind(service, new FolderId(folderId.getFolderId()), true);
			final List<FolderPermission> permissions = FolderBindExtensionKt.getSafePermissionList(f);
			int nCount = permissions.size();
			FolderPermission findPermission = null;
			FolderPermission defaultPermission = null;
			// Rights are read before the scan, so they are set even when no permission entry
			// matches.
			this.effectiveRights = FolderBindExtensionKt.getSafeEffectiveRights(f);
			LogTimber.tag(TAG).v("Permission count= %d on FolderId: %s", nCount, this.folder);
			for (FolderPermission fp : permissions) {
			    EWSDebugUtils.printFolderPermission(fp);
			    String primarySmtpAddress = fp.getUserId().getPrimarySmtpAddress();
                // The first alias match ends the loop and overrides any Default entry seen
                // earlier. For example, a list holding Default and then an alias address yields
                // the alias entry.
                if (!alias.contains(primarySmtpAddress)) {
                    try {
                        // Non-alias entries are checked only for the Default standard user. If
                        // several are found, the last one seen is kept.
                        final StandardUser standardUser = fp.getUserId().getstandardUser();
                        final String standardName = standardUser == null ? null : standardUser.name();
                        if ("Default".equalsIgnoreCase(standardName)) {
                            defaultPermission = fp;
                        }
                    } catch (Exception e) {
                        // skip permissions whose user cannot be resolved
                    }
                } else {
                    findPermission = fp;
                    break;
                }
			}

            // The alias entry takes priority over Default. With neither, folderPermission stays
            // null and only a warning is logged.
            if (findPermission != null) {
                this.folderPermission = findPermission;
                LogTimber.tag(TAG).v("%s 's permission found on folder[%s]", findPermission.getUserId().getPrimarySmtpAddress(), this.folder);
            } else if (defaultPermission != null) {
                this.folderPermission = defaultPermission;
                LogTimber.tag(TAG).d("default permission found on folder[%s].", this.folder);
            } else {
                LogTimber.tag(TAG).w("folder[%s]'s permission not found !", this.folder);
            }
        } catch (Exception e) {
			e.printStackTrace();
			this.exception = e;
		}
	}

	public PermissionFolderInfo getFolder() {
		return this.folder;
	}

    public FolderPermission getFolderPermission() {
        return this.folderPermission;
    }
    
    public EnumSet<EffectiveRights> getEffectiveRights() {
        return this.effectiveRights;
    }

    public Exception getException() {
        return this.exception;
    }

}
