/*
 * Resolves an Exchange time-zone name to a java.util.TimeZone through one shared instance. ICU's
 * Windows-id lookup is tried first. If ICU has no answer, a reverse map built once in the
 * constructor from OlsonTimeZoneTable is used; the table's entries go from an Olson id to a
 * Windows id.
 */
package com.brivirix.hd3.api.ews;

import com.brivirix.hd3.domain.utils.OlsonTimeZoneTable;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;


/**
 * Maps Exchange (Windows) time-zone ids such as "Korea Standard Time" to Java time zones.
 */
public class EWSTimeZoneList {
    private static final EWSTimeZoneList sInstance = new EWSTimeZoneList();

    // Windows id -> an Olson id, used when ICU does not know the Windows id.
    private final Map<String, String> mMsToOlson = new HashMap<>();

    private EWSTimeZoneList() {
        // sorted, so the choice among several Olson ids of one Windows zone is stable
        for (Map.Entry<String, String> e : new TreeMap<>(OlsonTimeZoneTable.getTable()).entrySet()) {
            // Keeps the first Olson id in sorted key order. For example, if two keys map to the
            // same Windows id, the alphabetically smaller one wins.
            if (!mMsToOlson.containsKey(e.getValue())) {
                mMsToOlson.put(e.getValue(), e.getKey());
            }
        }
    }

    public static EWSTimeZoneList getInstance() {
        return sInstance;
    }

    /** Returns null for a null or unknown id. */
    public TimeZone getTimeZoneId(String exchangeTzId) {
        if (exchangeTzId == null) {
            return null;
        }
        // the CLDR "001" (canonical) zone of the Windows id
        String olsonId = android.icu.util.TimeZone.getIDForWindowsID(exchangeTzId, null);
        if (olsonId == null) {
            olsonId = mMsToOlson.get(exchangeTzId);
        }
        // TimeZone.getTimeZone is only reached with a found id, so an unknown name returns null
        // rather than GMT.
        return olsonId == null ? null : TimeZone.getTimeZone(olsonId);
    }
}
