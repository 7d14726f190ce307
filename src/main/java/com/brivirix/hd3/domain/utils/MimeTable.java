/*
 * Picks a MIME type for an attachment from its declared content type and its file name. A declared
 * type other than octet-stream is returned normalised. Otherwise the extension is looked up first
 * in the platform MimeTypeMap and then in the static fallback table. application/octet-stream is
 * the final default.
 */
package com.brivirix.hd3.domain.utils;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME type lookups for attachments. */
public final class MimeTable {
    private static final String OCTET_STREAM = "application/octet-stream";
    // Extensions the platform MimeTypeMap lacks.
    private static final Map<String, String> EXTRA = new HashMap<>();

    static {
        String[] pairs = {
                "eml", "message/rfc822",
                "msg", "application/vnd.ms-outlook",
                "ics", "text/calendar",
                "vcs", "text/x-vcalendar",
                "vcf", "text/x-vcard",
                "hwp", "application/x-hwp",
                "hwpx", "application/haansofthwpx",
                "docm", "application/vnd.ms-word.document.macroEnabled.12",
                "dotx", "application/vnd.openxmlformats-officedocument.wordprocessingml.template",
                "xlsm", "application/vnd.ms-excel.sheet.macroEnabled.12",
                "xltx", "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                "pptm", "application/vnd.ms-powerpoint.presentation.macroEnabled.12",
                "potx", "application/vnd.openxmlformats-officedocument.presentationml.template",
                "ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow",
                "7z", "application/x-7z-compressed",
                "heic", "image/heic",
        };
        for (int i = 0; i < pairs.length; i += 2) {
            EXTRA.put(pairs[i], pairs[i + 1]);
        }
    }

    private MimeTable() {
    }

    /** Extra mapping for a lower-case extension, or null. */
    public static String getMimeTypeByExt(String ext) {
        // Table keys are lower case, so callers must pass lower-cased extensions, as getMimeType
        // does.
        return ext == null ? null : EXTRA.get(ext);
    }

    /**
     * A specific content type (parameters dropped, lower-cased) wins; a missing or
     * application/octet-stream one falls back to the file extension, then to octet-stream.
     */
    public static String getMimeType(String contentType, String fileName) {
        // split with limit 2 keeps only the part before the first ';': "Text/HTML; charset=utf-8"
        // gives "text/html".
        String type = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (!type.isEmpty() && !type.equals(OCTET_STREAM)) {
            return type;
        }
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        // dot > 0 rejects names that start with a dot, and the second test rejects a trailing dot.
        // So ".eml" and "a." fall through to octet-stream.
        if (dot > 0 && dot < fileName.length() - 1) {
            String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
            // Example: "Report.HWP" with no content type gives ext "hwp", which the table resolves
            // if the platform map returns nothing.
            String byExt = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (TextUtils.isEmpty(byExt)) {
                byExt = getMimeTypeByExt(ext);
            }
            if (!TextUtils.isEmpty(byExt)) {
                return byExt;
            }
        }
        return OCTET_STREAM;
    }
}
