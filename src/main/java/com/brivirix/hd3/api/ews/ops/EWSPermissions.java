/*
 * Fetches folder permissions for a list of folders. It collects the account's email addresses,
 * runs a permissions job with connection properties from the base class, and returns whatever
 * permission map the job holds. The job's error details are kept for getErrorDetails.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.job.EWSJobGetPermissions;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.JobCommonException;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EWSPermissions extends EWSOperations{

    static final String TAG = "EWSPermissions";
    private final EWSClassType ewsClassType;
    /**
     * Holds the error details from the last get call that reached the job; an early return on an
     * empty list leaves the previous value in place.
     */
    private String errorDetails = null;


    public EWSPermissions(
            Context context,
            AccountEntity ownerAccount,
            EWSClassType ewsClassType,
            CommandAlarm commandAlarm,
            DomainFactory domainFactory) {
        super(context, ownerAccount, commandAlarm, domainFactory);
        this.ewsClassType = ewsClassType;
    }

    /**
     * Gets permissions by polling Exchange server.
     *
     * @param folders Mailbox collection.
     * @return the permissions by folder id, or null if no folders are given.
     */
    public HashMap<EWSSharedFolderInfo.FolderId, NxFolderPermission> get(final List<PermissionFolderInfo> folders) {
        LogTimber.tag(TAG).v("getFolders()");
        HashMap<EWSSharedFolderInfo.FolderId, NxFolderPermission> permissions = null;

        // A null or empty list returns null without building a job, so callers must handle a null
        // map.
        if (folders == null || folders.isEmpty()) {
            LogTimber.tag(TAG).w("folder id is null or empty");
            return permissions;
        }

        final Set<String> alias = getAccountEmailAddresses(mAccount);
        final EWSJobGetPermissions job = new EWSJobGetPermissions(mContext, this, alias, folders, ewsClassType, mDomainFactory);

        // The run result does not shape the return value; success or failure shows only through
        // the returned map and errorDetails.
        int result = 65632;

        try {
            // A JobCommonException is printed, and execution still goes on to read whatever
            // permissions and error details the job holds.
            result = job.run(mAccount, getProperties());

        } catch (final JobCommonException e) {
            e.printStackTrace();
        }

        permissions = job.getPermissions();
        errorDetails = job.getErrorDetails();

        return permissions;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    /**
     * Gets all email addresses that are associated with specified account.
     * @param account the account.
     * @return all email address.
     */
    private Set<String> getAccountEmailAddresses(final AccountEntity account) {
        final Set<String> emailAddresses = new HashSet<>();

        // A null account yields an empty set rather than null.
        if (account != null) {
            if (account.getPrimaryEmail() != null) {
                emailAddresses.add(account.getPrimaryEmail());
            }

            if (account.getAlias() != null) {
                // The alias is a comma-separated list; limit -1 keeps empty pieces, each piece is
                // trimmed, and the set drops duplicates. For example, primary "a@x" with alias
                // "a@x, b@x" yields {a@x, b@x}.
                final String[] tmpAlias = account.getAlias().split(",", -1);

                if (tmpAlias != null && tmpAlias.length > 0) {
                    for (final String alias : tmpAlias) {
                        emailAddresses.add(alias.trim());
                    }
                }
            }
        }

        return emailAddresses;
    }
}
