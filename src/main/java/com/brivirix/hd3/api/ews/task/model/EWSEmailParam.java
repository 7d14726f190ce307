/*
 * Turns mail parameters into an EWS item ready to send. toBuild dispatches on the base item: it
 * updates a PostItem when the base is not an EmailMessage, and otherwise builds a new EmailMessage
 * or changes an existing one. For drafts, the message body comes from an RFC 822 file as MIME
 * content, and attachments are added or removed through EWSAttachmentAddOrDelete. Categories and
 * the flag are written only when a folder permission is given and it is editable or owned.
 */
package com.brivirix.hd3.api.ews.task.model;

import android.content.Context;

import com.brivirix.hd3.api.ews.model.EWSFlagged;
import com.brivirix.hd3.api.ews.task.EWSAttachmentAddOrDelete;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.model.DraftBody;
import com.brivirix.hd3.domain.model.NxFolderPermission;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.property.complex.MimeContent;

public class EWSEmailParam extends EWSItemParam {
    private EWSFlagged flagged;
    private DraftBody draftBody = null;
    /**
     * Boxed, so null means the read state is left alone; setRead takes a primitive, so once it has
     * been set it cannot go back to null.
     */
    private Boolean read;

    public EWSEmailParam() {
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public Boolean isRead() {
        return read;
    }

    public void setFlagged(EWSFlagged flagged) {
        this.flagged = flagged;
    }

    public EWSFlagged getFlagged() {
        return flagged;
    }

    /**
     * True exactly when a DraftBody has been set.
     */
    public boolean isDraft() {
        return draftBody != null;
    }

    public DraftBody getDraftBody() {
        return draftBody;
    }

    public void setDraftBody(DraftBody draftBody) {
        this.draftBody = draftBody;
    }

    /**
     * Overloads rather than overrides EWSItemParam.toBuild, so the two-argument form still throws
     * UnsupportedOperationException on this class. A null baseItem always takes the email path.
     */
    public Item toBuild(final Context context, final FileManager fileManager,
                        final ExchangeService service, Item baseItem,
                        NxFolderPermission permission) throws Exception {
        if (baseItem != null && !(baseItem instanceof EmailMessage)) {
            return toBuildPostItem(baseItem, permission);
        }

        return toBuildEmail(context, fileManager, service, baseItem, permission);
    }

    private Item toBuildPostItem(Item baseItem, NxFolderPermission permission) throws Exception {
        // The cast assumes that any base which is not an EmailMessage is a PostItem, so any other
        // Item type throws ClassCastException here; the read state and draft content are not
        // applied on this path.
        PostItem postItem = (PostItem) baseItem;

        if (permission != null) {
            if (permission.isEditable() || permission.isOwner()) {
                postItem.setCategories(getCategories());
                EWSFlagged flagged = getFlagged();
                if (flagged != null) {
                    postItem = (PostItem) flagged.toEwsBuild(postItem);
                }
            }
        }
        return postItem;
    }

    private Item toBuildEmail(final Context context, final FileManager fileManager,
                              final ExchangeService service, Item baseItem,
                              NxFolderPermission permission) throws Exception {
        // With no base item, a fresh message is bound to the given service; otherwise the existing
        // message is changed in place.
        EmailMessage message = (baseItem == null) ? new EmailMessage(service) :
                (EmailMessage)baseItem;

        if (isDraft()) {
            MimeContent mimeContent = new MimeContent(
                    draftBody.rfc822File.newBufferedInputStream());
            message.setMimeContent(mimeContent);

            EWSAttachmentAddOrDelete addOrDelete = new EWSAttachmentAddOrDelete(context, fileManager);
            // baseItem is passed on alongside message, so it is null here when a new draft is
            // being created.
            addOrDelete.attachmentAddOrDelete(this, baseItem, message, addAttachments,
                    deleteAttachments);
        }

        if (isRead() != null) {
            message.setIsRead(isRead());
        }

        if (permission != null) {
            if (permission.isEditable() || permission.isOwner()) {
                message.setCategories(getCategories());
                EWSFlagged flagged = getFlagged();
                if (flagged != null) {
                    // The item returned by toEwsBuild replaces message and is cast back to
                    // EmailMessage.
                    message = (EmailMessage) flagged.toEwsBuild(message);
                }
            }
        }
        return message;
    }
}
