/*
 * Collects free/busy rows, one string map per attendee, in the order they are added.
 * getFreeBusyData returns the live backing list, not a copy.
 */
package com.brivirix.hd3.domain.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Free/busy lookup result: one entry per attendee. */
public class FreeBusyResult {
    private final List<FreeBusyData> data = new ArrayList<>();

    public void addFreeBusyData(FreeBusyData d) {
        data.add(d);
    }

    public List<FreeBusyData> getFreeBusyData() {
        return data;
    }

    /** Keys "to", "status", "mergedFreeBusy". */
    public static class FreeBusyData extends HashMap<String, String> {
    }
}
