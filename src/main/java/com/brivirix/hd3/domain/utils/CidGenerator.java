/*
 * Replaces original content ids with random UUIDs and keeps the mapping in a per-instance HashMap.
 * As long as callers go through getNewCID, one generator gives a stable replacement for each
 * original.
 */
package com.brivirix.hd3.domain.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/** Hands out fresh content ids for inline attachments and remembers them per original id. */
public class CidGenerator {
    private final Map<String, String> cids = new HashMap<>();

    /** Creates and remembers a fresh id for originalCid. */
    public String setNewCID(String originalCid) {
        String cid = UUID.randomUUID().toString();
        // A second call for the same original replaces the earlier id, so code that needs a stable
        // mapping calls getNewCID.
        cids.put(originalCid, cid);
        return cid;
    }

    /** The id remembered for originalCid; one is created when none is. */
    public String getNewCID(String originalCid) {
        String cid = cids.get(originalCid);
        return cid != null ? cid : setNewCID(originalCid);
    }
}
