/*
 * Static-only normalizer for search text; the private constructor blocks instances.
 */
package com.brivirix.hd3.domain.model;

/** Normalizes the user's search text before SearchSyntax parses it. */
public final class SearchFilter {
    private SearchFilter() {
    }

    /** Control characters become blanks, runs of blanks collapse to one, ends trimmed; null gives "". */
    public static String get(String rawFilter) {
        if (rawFilter == null) {
            return "";
        }
        return rawFilter.replaceAll("[\\p{Cntrl}\\s\\u00A0\\u3000]+", " ").trim();
    }
}
