/*
 * Immutable record of a pending PIM item move, shaped like MoveMessageInfo. It holds the local id
 * plus the server ids of the item and its source folder, fixed at construction and only read back.
 */
package com.brivirix.hd3.domain.model;

/** A pending local move of a PIM item (event, contact, task, note). */
public class PIMInfo {
    private final long id;
    private final String serverId;
    private final String srcFolderId;

    public PIMInfo(long id, String serverId, String srcFolderId) {
        this.id = id;
        this.serverId = serverId;
        this.srcFolderId = srcFolderId;
    }

    public long getId() {
        return id;
    }

    /** Server id of the item. */
    public String getServerId() {
        return serverId;
    }

    /** Server id of the source folder. */
    public String getSrcFolderId() {
        return srcFolderId;
    }
}
