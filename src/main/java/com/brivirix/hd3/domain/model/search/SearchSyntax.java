/*
 * Splits normalized search text into terms, each with an optional field, and renders them back as
 * a query or as a plain keyword string. The constructor scans the characters once and toggles a
 * quoted flag so that blanks inside quotes stay in the token. Each finished token goes to addTerm,
 * which peels off a known field prefix and drops the quote marks. createQuery and getSearch only
 * read the resulting term list.
 */
package com.brivirix.hd3.domain.model.search;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The user's search text as terms: blank-separated words or "quoted phrases", each optionally
 * prefixed with a known field ("from:bob", subject:"status report").
 */
public class SearchSyntax {
    /**
     * Prefixes are lower-cased before this lookup, so FROM:bob also counts as a from term.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "from", "to", "cc", "bcc", "participants", "subject", "body", "attachment", "attachments", "category"));

    private final List<String[]> terms = new ArrayList<>(); // {field or null, value}

    public SearchSyntax(String filter) {
        if (filter == null) {
            return;
        }
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        // The loop runs one step past the end and treats that step as a blank, so the last token
        // is flushed without a separate step after the loop.
        for (int i = 0; i <= filter.length(); i++) {
            char c = i < filter.length() ? filter.charAt(i) : ' ';
            if (c == '"') {
                quoted = !quoted;
                token.append(c);
            } else if (Character.isWhitespace(c) && (!quoted || i == filter.length())) {
                addTerm(token.toString());
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
    }

    private void addTerm(String token) {
        String field = null;
        int colon = token.indexOf(':');
        // colon > 0 requires a non-empty prefix, and only the first colon counts. An unknown
        // prefix such as http: keeps the whole token as the value.
        if (colon > 0 && FIELDS.contains(token.substring(0, colon).toLowerCase(Locale.ROOT))) {
            field = token.substring(0, colon).toLowerCase(Locale.ROOT);
            token = token.substring(colon + 1);
        }
        // Every quote mark is removed, not only the outer pair. An empty value, such as a bare
        // "from:", adds no term.
        String value = token.replace("\"", "").trim();
        if (!value.isEmpty()) {
            terms.add(new String[]{field, value});
        }
    }

    /** The query string for type: for EasFind an AQS string (terms joined by AND), "" when there are none. */
    public String createQuery(SearchSyntaxQueryType type) {
        StringBuilder sb = new StringBuilder();
        for (String[] t : terms) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            if (t[0] != null) {
                sb.append(t[0]).append(':');
            }
            String v = t[1];
            // Values that contain blanks, parentheses or colons, or that equal the upper-case
            // operators, are wrapped in quotes. For example, from:bob subject:"status report"
            // gives the terms {from, bob} and {subject, status report}, which render as from:bob
            // AND subject:"status report".
            boolean quote = v.matches(".*[\\s():].*") || v.equals("AND") || v.equals("OR") || v.equals("NOT");
            sb.append(quote ? "\"" + v + "\"" : v);
        }
        return sb.toString();
    }

    /** The term values joined by blanks (the keyword stored for highlighting). */
    public String getSearch() {
        StringBuilder sb = new StringBuilder();
        for (String[] t : terms) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            // Field prefixes are left out, so the same example gives "bob status report".
            sb.append(t[1]);
        }
        return sb.toString();
    }
}
