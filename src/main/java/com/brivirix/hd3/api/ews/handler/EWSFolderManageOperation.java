/*
 * Runs folder moves, renames, creation and deletion against an EWS server, building one job per
 * request and running it with the account's properties. Each method checks its inputs first and
 * may return early. It then runs the job and maps the job status to one shared code scheme: 1 for
 * success, statuses 1 to 12 returned as they are, -3 for any other status, -2 for missing or
 * refused input, and -1 for any thrown exception. deleteFolder alone retries, renaming the folder
 * when the trash already holds a folder with that name.
 */
package com.brivirix.hd3.api.ews.handler;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.ops.FolderManageOperation;
import com.brivirix.hd3.api.base.protocol.namespace.FolderHierarchy.StatusElement;
import com.brivirix.hd3.api.ews.job.EWSJobCreateFolder;
import com.brivirix.hd3.api.ews.job.EWSJobDeleteFolder;
import com.brivirix.hd3.api.ews.job.EWSJobMoveFolder;
import com.brivirix.hd3.api.ews.job.EWSJobRenameFolder;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EWSFolderManageOperation extends EWSOperations implements FolderManageOperation {
    private static final String TAG = "EWSFolderManage";

    public EWSFolderManageOperation(Context context, AccountEntity acct, CommandAlarm commandAlarm, DomainFactory factory) {
        super(context, acct, commandAlarm, factory);
    }

    /**
     * Tags every log line with the account id so output from several accounts can be told apart.
     */
    private LogTimber.Tree getLogger() {
        return LogTimber.tag(TAG, mAccount.getId());
    }

    /**
     * Moves a folder to the top of the hierarchy; returns 1 on success or when the folder is
     * already at the root.
     */
    @Override
    public int moveRootFolder(@Nullable MailboxEntity sourceMailbox) {
        int status;

        try {
            if (sourceMailbox == null) {
                getLogger().i("[MoveFolder] sourceMailbox not found");
                return -2;
            }

            // A parent key of -1 marks a top-level folder, so no server call is made.
            if (sourceMailbox.getParentKey() == -1L) {
                return 1; // already root.
            }

            getLogger().i("MoveFolder start. [src = %s] -> [target = root folder]", sourceMailbox.getServerId());

            // The string "0" is passed as the target server id for the root, and the current
            // display name is kept so only the location changes.
            EWSJobMoveFolder moveFolder = new EWSJobMoveFolder(mContext, this, mDomainFactory, mAccount, sourceMailbox, "0", sourceMailbox.getDisplayName());
            status = moveFolder.run(mAccount, getProperties());

            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("MoveFolder has finished. status = %d", status);
                return 1;
            } else {
                getLogger().w("MoveFolder has failed. status = %d", status);
                // Server statuses 1 to 12 pass through so callers can tell them apart; for example
                // a status of 7 returns 7, while 40 returns -3.
                switch (status) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return status;
                    default:
                        return -3;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            getLogger().wtf(e, "Exception :\n");
            // Any exception, including one from getProperties, ends the call with -1 after
            // logging.
            return -1;
        }
    }

    @Override
    public int moveFolder(@Nullable MailboxEntity sourceMailbox, @Nullable MailboxEntity targetMailbox) {
        int status;

        try {
            if (sourceMailbox == null || targetMailbox == null) {
                getLogger().i("[MoveFolder] sourceMailbox or targetMailbox not found");
                return -2;
            }

            // Compares the source's parent key with the target's local id, so a folder already
            // under the target returns 1 with no server call.
            if (sourceMailbox.getParentKey() == targetMailbox.getId()) {
                return 1; // already moved.
            }

            getLogger().i("MoveFolder start. [src = %s] -> [target = %s]"
                    , sourceMailbox.getServerId(), targetMailbox.getServerId());

            // type 6 is the trash folder
            if (targetMailbox.getType() == 6) {
                getLogger().i("Should not be target folder (Trash folder)");
                // Refusing the trash as a target uses the same -2 code as a missing folder.
                return -2;
            }

            // The target is addressed by its server id, not its local id.
            EWSJobMoveFolder moveFolder = new EWSJobMoveFolder(mContext, this, mDomainFactory,
                    mAccount, sourceMailbox, targetMailbox.getServerId(), sourceMailbox.getDisplayName());
            status = moveFolder.run(mAccount, getProperties());

            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("MoveFolder has finished. status = %d", status);
                return 1;
            } else {
                getLogger().i("MoveFolder has failed. status = %d", status);
                switch (status) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return status;
                    default:
                        return -3;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();

            getLogger().wtf(e, "Exception :\n");
            return -1;
        }
    }

    @Override
    public int renameFolder(@Nullable MailboxEntity mailbox, @NotNull String newName) {
        int status;

        try {
            if (mailbox == null) {
                getLogger().i("[RenameFolder] mailbox not found");
                return -2;
            }

            getLogger().i("RenameFolder start. [id:%s]", mailbox.getServerId());

            EWSJobRenameFolder renameFolder = new EWSJobRenameFolder(mContext, this, mDomainFactory, 
                    mAccount, mailbox, newName);
            status = renameFolder.run(mAccount, getProperties());

            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("RenameFolder has finished. status = %d", status);
                return 1;
            } else {
                // A failed rename is logged at info level, like the other failures in this class
                // except the root move, which logs a warning.
                getLogger().i("RenameFolder has finished. failed = %d", status);
                switch (status) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return status;
                    default:
                        return -3;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();

            getLogger().wtf(e, "Exception :\n");
            return -1;
        }
    }

    @Override
    public int createFolder(@Nullable String parentServerId, @NotNull String folderName) {
        int status;

        try {
            if (TextUtils.isEmpty(parentServerId)) {
                getLogger().i("[CreateFolder] mailbox not found");
                return -2;
            }

            getLogger().i("CreateFolder start. [parentServerId:%s]", parentServerId);
            EWSJobCreateFolder createFolder = new EWSJobCreateFolder(mContext, this, mDomainFactory, mAccount,
                    parentServerId, folderName, 1);
            status = createFolder.run(mAccount, getProperties());

            if (status == StatusElement.SUCCESS.enumValue()) {
                getLogger().i("CreateFolder has finished. status = %d", status);
                return 1;
            } else {
                getLogger().i("CreateFolder has failed. status = %d", status);
                switch (status) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        return status;
                    default:
                        return -3;
                }
            }
        } catch(Exception e) {
            e.printStackTrace();

            getLogger().wtf(e, "Exception :\n");
            return -1;
        }
    }

    @Override
    public int deleteFolder(@Nullable MailboxEntity mailbox) {
        int status = StatusElement.SUCCESS.enumValue();

        try {
            if (mailbox == null) {
                getLogger().i("[DeleteFolder] mailbox not found");
                return -2;
            }

            getLogger().i("DeleteFolder start. [serverId:%s]", mailbox.getServerId());

            // type 6 is the trash folder
            MailboxEntity trashFolder = mDomainFactory.getMailboxRepository().getOrCreateMailboxByAccountIdAndType(mAccount.getId(), 6);
            if (trashFolder == null) {
                getLogger().i("[DeleteFolder] TrashFolder not found");
                return -2;
            }

            // if a folder with the same name already exists, rename and retry to delete.
            final String orgFolderName = mailbox.getDisplayName();
            // At most ten attempts are made. For a folder named Inbox they try Inbox, then
            // Inbox_0, Inbox_1 and so on up to Inbox_8.
            for (int i = 0; i < 10; i++) {
                String newFolderName = (i == 0) ? orgFolderName : orgFolderName + "_" + (i - 1);

                EWSJobDeleteFolder deleteFolder = new EWSJobDeleteFolder(mContext, this,
                        mDomainFactory, mAccount, mailbox, trashFolder, newFolderName);
                // Each attempt builds a new job with the next candidate name; the mailbox and
                // trash folder stay the same.
                status = deleteFolder.run(mAccount, getProperties());

                if (status == StatusElement.SUCCESS.enumValue()) {
                    getLogger().i("DeleteFolder has finished. status = %d", status);
                    return 1;
                } else if (status == StatusElement.ALREADY_EXIST.enumValue()) {
                    getLogger().i("[ALREADY_EXIST] DeleteFolder has failed. status = %d, [serverId:%s]", status, mailbox.getServerId());
                    continue;
                } else {
                    getLogger().i("DeleteFolder has failed. status = %d", status);
                    switch (status) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                            return status;
                        default:
                            return -3;
                    }
                }
            }

            // After ten clashes the ALREADY_EXIST status itself is returned to the caller, not -3.
            if (status == StatusElement.ALREADY_EXIST.enumValue()) {
                // Every retry still collided with an existing folder name.
                return StatusElement.ALREADY_EXIST.enumValue();
            }

            return -3; // failed delete, so finish trying.
        } catch(Exception e) {
            e.printStackTrace();

            getLogger().wtf(e, "Exception :\n");
            return -1;
        }
    }
}
