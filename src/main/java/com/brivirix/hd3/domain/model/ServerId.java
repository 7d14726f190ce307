/*
 * Immutable pair of an EWS item id and its change key; the one-argument constructor leaves the key
 * null. toString returns only the id, so concatenation and logging drop the change key.
 */
package com.brivirix.hd3.domain.model;

/** An EWS item id with its optional change key. */
public class ServerId {
    private final String serverId;
    private final String changeKey;

    public ServerId(String serverId) {
        this(serverId, null);
    }

    public ServerId(String serverId, String changeKey) {
        this.serverId = serverId;
        this.changeKey = changeKey;
    }

    public String getServerId() {
        return serverId;
    }

    public String getChangeKey() {
        return changeKey;
    }

    @Override
    public String toString() {
        return serverId;
    }
}
