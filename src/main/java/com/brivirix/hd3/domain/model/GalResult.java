/*
 * Collects directory search rows, each a string map, in insertion order. getGalData returns the
 * live backing list, so rows added later show through it.
 */
package com.brivirix.hd3.domain.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Directory (GAL) search result rows. */
public class GalResult {
    private final List<GalData> data = new ArrayList<>();

    public void addGalData(GalData d) {
        data.add(d);
    }

    public List<GalData> getGalData() {
        return data;
    }

    /** One row: "_id", "emailAddress", "displayName", "photo", … */
    public static class GalData extends HashMap<String, String> {
    }
}
