/*
 * Records a stored email's item id and change key together with its conversation id and
 * conversation index bytes, both fixed at construction.
 */
package com.brivirix.hd3.api.ews.task.model;

import microsoft.exchange.webservices.data.property.complex.ConversationId;

public class EWSEmailStoredParam extends EWSStoredParam {

    private final ConversationId conversationId;
    /**
     * The byte array is kept and returned by reference, so all callers share the same array.
     */
    private final byte[] conversationIndex;

    public EWSEmailStoredParam(String itemId, String changeKey,
                               final ConversationId conversationId,
                               final byte[] conversationIndex) {
        super(itemId, changeKey);

        this.conversationId = conversationId;
        this.conversationIndex = conversationIndex;
    }

    public ConversationId getConversationId() {
        return conversationId;
    }

    public byte[] getConversationIndex() {
        return conversationIndex;
    }

    @Override
    public String toString() {
        // Prints like EWSEmailStoredParam[EWSResponseParam[itemId:A]ClientId:c,Attachments:0]; the
        // conversation fields are left out, and a null attachment array counts as 0.
        StringBuffer sb = new StringBuffer();
        sb.append("EWSEmailStoredParam[");
        sb.append(super.toString());
        sb.append("ClientId:").append(getClientId()).append(",");
        sb.append("Attachments:").append(getAttachments() == null ? 0 : getAttachments().length);
        sb.append("]");
        return sb.toString();
    }
}
