/*
 * Immutable record of one pending message move, as returned by MessageRepository.getPendingMoves
 * and handed back to finishMove. It holds the local message id and the server ids of the message
 * and of the folder it left.
 */
package com.brivirix.hd3.domain.model;

/** A pending local message move: the message and the folder it is moved from. */
public class MoveMessageInfo {
    private final long messageId;
    private final String serverId;
    private final String srcFolderId;

    public MoveMessageInfo(long messageId, String serverId, String srcFolderId) {
        this.messageId = messageId;
        this.serverId = serverId;
        this.srcFolderId = srcFolderId;
    }

    public long getMessageId() {
        return messageId;
    }

    /** Server id of the message. */
    public String getServerId() {
        return serverId;
    }

    /** Server id of the source folder. */
    public String getSrcFolderId() {
        return srcFolderId;
    }
}
