/*
 * Immutable value holding the identifiers of one archived message: the EWS item and folder ids
 * plus the saveset, archive and message ids. The constructor sets all five once, the getters only
 * read them back, and nothing checks them, so any of them may be null.
 */
package com.brivirix.hd3.domain.model;

/** An Enterprise Vault archived message found over EWS. */
public class EnterpriseVaultMessageItem {
    private final String itemId;
    private final String folderId;
    private final String savesetId;
    private final String archiveId;
    private final String messageId;

    public EnterpriseVaultMessageItem(String itemId, String folderId, String savesetId, String archiveId,
                                      String messageId) {
        this.itemId = itemId;
        this.folderId = folderId;
        this.savesetId = savesetId;
        this.archiveId = archiveId;
        this.messageId = messageId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getFolderId() {
        return folderId;
    }

    public String getSavesetId() {
        return savesetId;
    }

    public String getArchiveId() {
        return archiveId;
    }

    public String getMessageId() {
        return messageId;
    }
}
