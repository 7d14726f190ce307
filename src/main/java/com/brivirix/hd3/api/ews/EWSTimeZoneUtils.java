/*
 * Resolves an Exchange item's time zone description to a Java time zone id, using a process-wide
 * cache of server zones mapping server zone ids to display names, filled by initServerTimeZone.
 * getProperTimeZoneId narrows server zones by the offset text, maps them through
 * OlsonTimeZoneTable and matches location names. Failing that, it tries an exact display-name
 * match, then the start and end zone ids through EWSTimeZoneList, and finally the device default.
 * The cache is shared by all callers, and every method that reads or writes it is synchronized on
 * the class.
 */
package com.brivirix.hd3.api.ews;

import android.text.TextUtils;

import com.brivirix.hd3.domain.utils.OlsonTimeZoneTable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;

public class EWSTimeZoneUtils {
    private static final String TAG = "EWSTimeZoneUtils";
    private final static Map<String, String> sServerTimeZone = new HashMap<>();

    /**
     * Clears and refills the shared map instead of replacing it, and returns that same map, so a
     * caller holding it sees later reloads.
     */
    public static synchronized Map<String, String> initServerTimeZone(Map<String, String> serverTimeZone) {
        //empty and init
        sServerTimeZone.clear();
        if (serverTimeZone != null && !serverTimeZone.isEmpty()) {
            sServerTimeZone.putAll(serverTimeZone);
        }
        return sServerTimeZone;
    }

    public static synchronized boolean isServerTimeZoneEmpty() {
        if (sServerTimeZone.isEmpty()) {
            return true;
        }
        return false;
    }

    private static String getDeviceDefaultTimeZoneId() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getID();
    }

    @NotNull
    public static synchronized String getProperTimeZoneId(String gmtOffAndName, String startTimeZoneId, String endTimeZoneId) {
        // gmtOffAndName: an 11-character offset part, one separator, then comma-separated location names
        String deviceDefaultId = getDeviceDefaultTimeZoneId();

        // Fewer than 13 characters leaves no room for the 11-character offset, the separator and
        // at least one name character.
        if (gmtOffAndName == null || gmtOffAndName.length() < 13) {
            // we cannot get proper time zone information ( invalid itemTimeZone )
            return deviceDefaultId;
        }

        // For example "(UTC+09:00) Osaka, Sapporo, Tokyo" gives offset "(utc+09:00)" and names
        // "osaka", " sapporo", " tokyo"; names are trimmed when compared.
        String gmtOff = gmtOffAndName.substring(0, 11).toLowerCase();
        String timeZoneName = gmtOffAndName.substring(12).toLowerCase();
        String serverTimeZoneName[] = timeZoneName.split(",",-1);

        // server time zones whose display name contains the offset
        Map<String, String> matched = new HashMap<>();
        for(Map.Entry<String, String> entry: sServerTimeZone.entrySet()){
            String value = entry.getValue().toLowerCase();
            if (value.contains(gmtOff)) {
                matched.put(entry.getKey(), entry.getValue());
            }
        }

        if (matched.isEmpty()) {
            // cannot found proper itemTimezone (from server timezone list)
            return deviceDefaultId;
        }

        Map<String,String> candidates = new HashMap<>();

        Set<Map.Entry<String,String>> set = OlsonTimeZoneTable.getTable().entrySet();

        // Keeps the Olson table entries whose value equals the id of a server zone that matched
        // the offset; their keys are then tested against the location names.
        for(Map.Entry<String, String> table : set) {
            String e = table.getValue();
            for (Map.Entry<String, String> entry : matched.entrySet()) {
                if (e.equalsIgnoreCase(entry.getKey())) {
                    candidates.put(table.getKey(), table.getValue());
                }
            }
        }

        if (candidates.isEmpty()) {
            // unknown timezone name
            return deviceDefaultId;
        }

        // Returns the first candidate whose key contains any location name; candidates sit in a
        // HashMap, so with several hits which one wins is not fixed.
        for(Map.Entry<String, String> table : candidates.entrySet()) {
            String localizedName = table.getKey().toLowerCase();
            for(String n: serverTimeZoneName) {
                if (localizedName.contains(n.trim().toLowerCase())) {
                    return table.getKey();
                }
            }

            if(localizedName.equalsIgnoreCase(deviceDefaultId)) {
                return deviceDefaultId;
            }
        }

        // find the server time zone whose display name equals the item time zone
        String cacheTimeZoneId = null;

        // An exact, case-insensitive match of the whole description against a server display name
        // gives the zone to look up below.
        for(Map.Entry<String, String> table : sServerTimeZone.entrySet()) {
            String e = table.getValue();
            if (gmtOffAndName.equalsIgnoreCase(e)) {
                cacheTimeZoneId = table.getKey();
                break;
            }
        }

        // Only when the exact match fails are the start and end zone ids tried, start first.
        if (cacheTimeZoneId == null &&
                !TextUtils.isEmpty(startTimeZoneId) &&
                !TextUtils.isEmpty(endTimeZoneId)) {
            //Try Olson TimeZoneId with ewsStartTimeZone, ewsEndTimeZone
            TimeZone timeZone = EWSTimeZoneList.getInstance().getTimeZoneId(startTimeZoneId);
            if (timeZone == null) {
                timeZone = EWSTimeZoneList.getInstance().getTimeZoneId(endTimeZoneId);
            }

            if (timeZone != null) {
                return timeZone.getID();
            }
        }

        TimeZone javaTimezone = EWSTimeZoneList.getInstance()
                .getTimeZoneId(cacheTimeZoneId);
        if (javaTimezone == null) {
            return deviceDefaultId;
        }

        return javaTimezone.getID();
    }
}
