/*
 * Plain row with public fields: mailbox row id, server id and share flags.
 */
package com.brivirix.hd3.domain.model;

/** A stored EWS folder row. */
public class EWSFolderItem {
    /** Mailbox row id. */
    public long id;
    public String serverId;
    public int shareFlags;
}
