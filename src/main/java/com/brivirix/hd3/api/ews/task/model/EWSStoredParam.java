/*
 * Adds an attachment array to the id pair, null until set, and a toString that prints only the
 * item id, such as EWSResponseParam[itemId:A], which subclasses embed in their own output.
 */
package com.brivirix.hd3.api.ews.task.model;

public class EWSStoredParam extends EWSIdParam {
    private EWSAttachmentParam[] attachments;

    public EWSStoredParam(String itemId, String changeKey) {
        super(itemId, changeKey);
    }

    public EWSAttachmentParam[] getAttachments() {
        return attachments;
    }

    public void setAttachments(EWSAttachmentParam[] attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("EWSResponseParam[");
        sb.append("itemId:").append(getItemId());
        sb.append("]");
        return sb.toString();
    }
}
