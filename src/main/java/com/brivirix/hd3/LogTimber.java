/*
 * Routes every log call through a Tree: the static methods use a shared default Tree tagged "EWS",
 * while tag() builds a fresh Tree with its own tag and, optionally, an account prefix. All Tree
 * methods end in one private log method. It assembles the prefix, the formatted text and any stack
 * trace, then writes the result with Log.println. Formatting is done by the static format helper,
 * which falls back to the raw text plus its arguments when String.format rejects them.
 */
package com.brivirix.hd3;

import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

import so.rework.app.desktop.BuildConfig;

/**
 * Timber-style logging facade over android.util.Log. Messages are printf formats; a bad format or a
 * null text is logged as is. Never throws.
 */
public final class LogTimber {
    private static final String DEFAULT_TAG = "EWS";
    /**
     * Shared by all static methods; it has no prefix, so its lines carry only the text.
     */
    private static final Tree DEFAULT = new Tree(DEFAULT_TAG, null);

    private LogTimber() {
    }

    public static Tree tag(String tag) {
        return new Tree(tag, null);
    }

    public static Tree tag(String tag, long accountId) {
        // For example, tag("Sync", 7) gives lines that start with "[acc:7] ".
        return new Tree(tag, "[acc:" + accountId + "] ");
    }

    public static void v(String format, Object... args) {
        DEFAULT.v(format, args);
    }

    public static void i(String format, Object... args) {
        DEFAULT.i(format, args);
    }

    public static void wtf(Throwable t) {
        DEFAULT.wtf(t);
    }

    public static void debugLog(String format, Object... args) {
        DEFAULT.debugLog(format, args);
    }

    public static class Tree {
        private final String mTag;
        private final String mPrefix;

        Tree(String tag, String prefix) {
            // A null tag falls back to DEFAULT_TAG, so log never receives a null tag.
            mTag = tag == null ? DEFAULT_TAG : tag;
            mPrefix = prefix;
        }

        public void v(String format, Object... args) {
            log(Log.VERBOSE, null, format, args);
        }

        public void d(String format, Object... args) {
            log(Log.DEBUG, null, format, args);
        }

        public void i(String format, Object... args) {
            log(Log.INFO, null, format, args);
        }

        public void w(String format, Object... args) {
            log(Log.WARN, null, format, args);
        }

        public void wtf(Throwable t) {
            // With a null format, log skips the text step and writes only the prefix and the stack
            // trace.
            log(Log.ERROR, t, null);
        }

        public void wtf(Throwable t, String format, Object... args) {
            log(Log.ERROR, t, format, args);
        }

        public void wtf(String format, Object... args) {
            log(Log.ERROR, null, format, args);
        }

        /** Logged in debug builds only. */
        public void debugLog(String format, Object... args) {
            if (BuildConfig.DEBUG) {
                log(Log.DEBUG, null, format, args);
            }
        }

        private void log(int priority, Throwable t, String format, Object... args) {
            try {
                StringBuilder sb = new StringBuilder();
                if (mPrefix != null) {
                    sb.append(mPrefix);
                }
                // The text is also appended when both format and throwable are null, so such a
                // call logs "null" rather than an empty line.
                if (format != null || t == null) {
                    sb.append(format(format, args));
                }
                if (t != null) {
                    // The newline appears only when both text and trace are present, so a
                    // trace-only line does not start with a blank line.
                    if (format != null) {
                        sb.append('\n');
                    }
                    sb.append(Log.getStackTraceString(t));
                }
                Log.println(priority, mTag, sb.toString());
            } catch (RuntimeException | LinkageError ignored) {
                // logging must never break the caller (LinkageError: no native log, e.g. a plain JVM)
            }
        }
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // Without arguments the text is returned verbatim, so a literal percent sign is never
        // parsed: "100%" logs as "100%".
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            // Locale.US keeps number formatting the same whatever the device locale is.
            return String.format(Locale.US, format, args);
        } catch (RuntimeException e) {
            // For example, format("%d", "x") makes String.format throw, and the line becomes "%d
            // [x]".
            return format + " " + Arrays.toString(args);
        }
    }
}
