/*
 * createEmailItem builds the message in memory. It takes the keys from Param and finds the mailbox
 * by matching collectionId against mailboxReferences. It copies the email properties through
 * EmailAdapterHelper and builds the body and attachments from the AirSyncBase elements. The
 * repositories are used here only to create empty entities. Param keeps only the fields that this
 * path reads.
 */
package com.brivirix.hd3.api.base.job;

import android.content.Context;
import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.nfm.NFMVeritas;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns one EAS Email item found on the server into an unsaved message entity with its body and
 * attachment rows; the caller sets the final keys and saves it, attachments included.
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
        // Stored even when no mailbox below matches; in that case the mailbox keys stay as
        // createEmptyMessage left them.
        message.setTmpCollectionId(param.collectionId);
        if (param.mailboxReferences != null) {
            for (MailboxEntity mailbox : param.mailboxReferences) {
                // TextUtils.equals treats two nulls as equal, so a mailbox with no server id
                // matches only a null collectionId. The first match wins, and it sets both the
                // mailbox key and the source mailbox key to the same id.
                if (TextUtils.equals(mailbox.getServerId(), param.collectionId)) {
                    message.setMailboxKey(mailbox.getId());
                    message.setSourceMailboxKey(mailbox.getId());
                    break;
                }
            }
        }
        helper.applyEmail(message, param.email);
        if (param.body != null) {
            message.setBody(EmailAdapterHelper.value(param.body.mData));
            // Without a Type element the body type is 0; without a Body element, the body and its
            // type stay unset.
            message.setBodyType(param.body.mType == null ? 0 : param.body.mType.enumValue());
        }
        // The message always gets a list, and it is empty when the item carries no attachments.
        List<AttachmentEntity> attachments = new ArrayList<>();
        if (param.attachments != null && param.attachments.mAttachment != null) {
            for (AttachmentElement element : param.attachments.mAttachment) {
                AttachmentEntity attachment = mDomainFactory.getAttachmentRepository().createEmptyAttachment();
                attachment.setFileName(EmailAdapterHelper.value(element.mDisplayName));
                // A missing estimated size gives 0.
                attachment.setSize(element.mEstimatedDataSize == null ? 0 : element.mEstimatedDataSize.intValue());
                // The server's file reference becomes the attachment's location.
                attachment.setLocation(EmailAdapterHelper.value(element.mFileReference));
                attachment.setContentId(EmailAdapterHelper.value(element.mContentId));
                // A missing IsInline means the attachment is not inline.
                attachment.setInline(element.mIsInline != null && element.mIsInline.booleanValue());
                attachments.add(attachment);
            }
        }
        message.setAttachments(attachments);
        return message;
    }

    /** One server item. The protocol, class, license, vault and trailing options serve EAS only. */
    public static class Param {
        /**
         * Package-private, and read only by createEmailItem.
         */
        final AccountEntity account;
        final String serverId;
        final String collectionId;
        final EmailProperties email;
        final BodyElement body;
        final AttachmentsElement attachments;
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
            this.body = body;
            this.attachments = attachments;
            this.mailboxReferences = mailboxReferences;
        }
    }
}
