/*
 * Builds the IANA-to-Windows zone map once, when the class loads, and shares it read-only. Any
 * attempt to modify it throws UnsupportedOperationException.
 */
package com.brivirix.hd3.domain.utils;

import java.util.Collections;
import java.util.Map;

import microsoft.exchange.webservices.data.util.TimeZoneUtils;

/** IANA (Olson) zone id to Windows / Exchange zone id, from the EWS library's CLDR table. */
public final class OlsonTimeZoneTable {
    private static final Map<String, String> TABLE =
            Collections.unmodifiableMap(TimeZoneUtils.createOlsonTimeZoneToMsMap());

    private OlsonTimeZoneTable() {
    }

    public static Map<String, String> getTable() {
        return TABLE;
    }
}
