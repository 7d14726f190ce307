/*
 * Turns HTML into plain text through a fixed chain of regex passes rather than a parser, so the
 * order matters. Hidden blocks go first. Whitespace is then collapsed before breaks are inserted,
 * so source newlines do not survive. Tags are stripped after that. Entities are decoded last, so a
 * decoded '<' is never taken for a tag.
 */
package com.brivirix.hd3.domain.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Flattens an HTML body to plain text. */
public final class HtmlToTextConverter {
    /**
     * The backreference \1 makes the closing tag match the opening name. (?s) lets .*? span lines,
     * and the match stops at the first closing tag.
     */
    private static final Pattern DROPPED = Pattern.compile(
            "(?is)<!--.*?-->|<(script|style|head|title)\\b[^>]*>.*?</\\1\\s*>");
    private static final Pattern BREAK = Pattern.compile(
            "(?i)<br\\b[^>]*>|</?(p|div|li|ul|ol|tr|table|h[1-6]|blockquote|pre)\\b[^>]*>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Map<String, String> NAMED = new HashMap<>();

    static {
        String[] pairs = {"nbsp", " ", "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'",
                "copy", "\u00A9", "reg", "\u00AE", "hellip", "\u2026", "ndash", "\u2013", "mdash", "\u2014",
                "lsquo", "\u2018", "rsquo", "\u2019", "ldquo", "\u201C", "rdquo", "\u201D"};
        for (int i = 0; i < pairs.length; i += 2) {
            NAMED.put(pairs[i], pairs[i + 1]);
        }
    }

    private HtmlToTextConverter() {
    }

    /**
     * Drops comments, script, style and head; br and block tags become line breaks; other tags are
     * stripped; entities decoded; blanks collapsed, lines trimmed, at most one empty line kept.
     * Null gives null.
     */
    public static String convertHtmlToPlainText(String html) {
        if (html == null) {
            return null;
        }
        String s = DROPPED.matcher(html).replaceAll("");
        s = s.replaceAll("\\s+", " ");
        s = BREAK.matcher(s).replaceAll("\n");
        s = TAG.matcher(s).replaceAll("");
        // Non-breaking spaces written literally or as &#160; become plain spaces, so the next
        // collapse can merge them.
        s = decodeEntities(s).replace('\u00A0', ' ');
        s = s.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\n *", "\n").replaceAll("\n{3,}", "\n\n");
        return s.trim();
    }

    private static String decodeEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.charAt(0) == '#') {
                try {
                    boolean hex = e.length() > 1 && (e.charAt(1) == 'x' || e.charAt(1) == 'X');
                    // An invalid code point makes toChars throw, and an overflow makes parseInt
                    // throw a NumberFormatException, which is also an IllegalArgumentException. In
                    // either case the entity text is kept as it is; &#x41; gives "A".
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException ex) {
                    r = m.group();
                }
            } else {
                // Names are lower-cased first, so &AMP; decodes just as &amp; does.
                r = NAMED.get(e.toLowerCase());
                if (r == null) {
                    r = m.group();
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
