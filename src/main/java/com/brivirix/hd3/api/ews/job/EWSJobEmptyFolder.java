/*
 * Empties one mailbox folder on the Exchange server and then mirrors the change in local storage,
 * running as the runTask body of a general EWS job with the EMPTY_FOLDER command. The server
 * folder is addressed by the mailbox's server id and its items are hard-deleted, with subfolders
 * included when deleteSubFolders is set.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.property.complex.FolderId;

public class EWSJobEmptyFolder extends EWSGeneralJob {
    private final AccountEntity account;
    private final MailboxEntity mailbox;
    private final boolean deleteSubFolders;

    public EWSJobEmptyFolder(Context context, CommandNotifier notifier, AccountEntity account,
                             MailboxEntity mailbox, boolean deleteSubFolders, DomainFactory factory) {
        super(context, EWSCommandBase.EWSCommand.EMPTY_FOLDER, notifier, factory);
        this.account = account;
        this.mailbox = mailbox;
        this.deleteSubFolders = deleteSubFolders;
    }

    @Override
    public String getErrorDetails() {
        return null;
    }

    @Override
    public EWSTaskResult runTask(ExchangeService service) {
        try {
            service.emptyFolder(new FolderId(mailbox.getServerId()),
                    DeleteMode.HardDelete,
                    deleteSubFolders);
            // Local cleanup runs only after the server call returns; if the server call throws,
            // local data is left untouched and a failed result is returned.
            mMailboxRepository.deleteRecursiveSubfolder(account, deleteSubFolders, mailbox.getId(), false);
            // Repairs parent keys across the account after subfolders may have been removed.
            mMailboxRepository.fixUpParentKeyWithAccount(account);
        } catch (Exception e) {
            e.printStackTrace();
            LogTimber.wtf(e);
            return EWSSimpleTaskResult.Companion.failed();
        }

        return EWSSimpleTaskResult.Companion.success();
    }
}
