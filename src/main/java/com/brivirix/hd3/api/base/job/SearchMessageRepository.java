package com.brivirix.hd3.api.base.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.nfm.NFMVeritas;

import java.util.List;

/**
 * Turns one EAS Email item found on the server into an unsaved message entity; the caller sets
 * the final keys and saves it.
 */
public class SearchMessageRepository {
    private final DomainFactory mDomainFactory;

    public SearchMessageRepository(Context context, DomainFactory factory) {
        mDomainFactory = factory;
    }

    public MessageEntity createEmailItem(EmailAdapterHelper helper, Param param) {
        MessageEntity message = mDomainFactory.getMessageRepository().createEmptyMessage();
        message.setAccountKey(param.account.getId());
        message.setServerId(param.serverId);
        message.setTmpCollectionId(param.collectionId);
        if (param.mailboxReferences != null) {
            for (MailboxEntity mailbox : param.mailboxReferences) {
                if (TextUtils.equals(mailbox.getServerId(), param.collectionId)) {
                    message.setMailboxKey(mailbox.getId());
                    message.setSourceMailboxKey(mailbox.getId());
                    break;
                }
            }
        }
        helper.applyEmail(message, param.email);
        return message;
    }

    /** One server item. The protocol, class, body, attachments, license, vault and trailing options serve EAS only. */
    public static class Param {
        final AccountEntity account;
        final String serverId;
        final String collectionId;
        final EmailProperties email;
        final List<MailboxEntity> mailboxReferences;

        public Param(AccountEntity account, String serverId, String protocolType, ClassElement klass,
                     String collectionId, EmailProperties email, BodyElement body, AttachmentsElement attachments,
                     RightsManagementLicenseElement rmLicense, NFMVeritas veritas,
                     List<MailboxEntity> mailboxReferences, int flags, boolean option1, String option2,
                     boolean option3, boolean option4, boolean useAttachmentEncryption) {
            this.account = account;
            this.serverId = serverId;
            this.collectionId = collectionId;
            this.email = email;
            this.mailboxReferences = mailboxReferences;
        }
    }
}
