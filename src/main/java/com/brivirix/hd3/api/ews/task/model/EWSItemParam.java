/*
 * Base holder for the item fields shared by the mail and appointment params: the client id, item
 * id, change key and original start, the subject, the body and its type, the sensitivity, the
 * categories, and the attachments to add or delete. Fields are package-private, so subclasses in
 * this package such as EWSEmailParam read them directly.
 */
package com.brivirix.hd3.api.ews.task.model;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class EWSItemParam {
    String clientId = null;
    String itemId = null;
    String changeKey = null;
    /**
     * Stored as the string given; nothing here parses it.
     */
    String originalStart = null;

    String subject = null;
    String body = null;
    /**
     * Unless changed, a new param describes a plain-text body with normal sensitivity; every other
     * field starts null.
     */
    BodyType bodyType = BodyType.Text;
    Sensitivity sensitivity = Sensitivity.Normal;
    StringList categories = null;

    /**
     * Both arrays are null, not empty, until set, and are handed out by reference.
     */
    EWSAttachmentParam[] addAttachments;
    EWSAttachmentParam[] deleteAttachments;

    public EWSItemParam() {
    }

    /**
     * Always throws UnsupportedOperationException; EWSEmailParam builds through its own
     * five-argument toBuild instead of this one.
     */
    public Item toBuild(ExchangeService service, Item baseItem) throws Exception {
        throw new UnsupportedOperationException();
    }

    public String getChangeKey() {
        return changeKey;
    }

    public void setChangeKey(String changeKey) {
        this.changeKey = changeKey;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setOriginalStart(String originalStart) {
        this.originalStart = originalStart;
    }

    public String getOriginalStart() {
        return originalStart;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public BodyType getBodyType() {
        return bodyType;
    }

    public void setBodyType(BodyType bodyType) {
        this.bodyType = bodyType;
    }

    public Sensitivity getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(Sensitivity sensitivity) {
        this.sensitivity = sensitivity;
    }

    public StringList getCategories() {
        return categories;
    }

    public void setCategories(StringList categories) {
        this.categories = categories;
    }

    public EWSAttachmentParam[] getAddAttachments() {
        return addAttachments;
    }

    public void setAddAttachments(EWSAttachmentParam[] addAttachments) {
        this.addAttachments = addAttachments;
    }

    public EWSAttachmentParam[] getDeleteAttachments() {
        return deleteAttachments;
    }

    public void setDeleteAttachments(EWSAttachmentParam[] deleteAttachments) {
        this.deleteAttachments = deleteAttachments;
    }
}
