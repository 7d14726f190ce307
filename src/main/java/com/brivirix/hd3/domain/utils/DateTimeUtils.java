/*
 * Converts between epoch milliseconds and EAS compact or RFC 3339 strings, and moves all-day dates
 * between zones. Each format call builds a new SimpleDateFormat, so no formatter is shared between
 * calls. Parsing runs one regex and fills a cleared UTC GregorianCalendar from its groups. It then
 * adds the fractional milliseconds and subtracts the zone offset. The all-day helpers keep the
 * year, month and day and set them at midnight in the other zone.
 */
package com.brivirix.hd3.domain.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** EAS / RFC 2445 compact and RFC 3339 date-time conversions. */
public final class DateTimeUtils {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    // Compact (20240115T103000Z) or RFC 3339 (2024-01-15T10:30:00.000Z, +09:00); no zone = UTC.
    private static final Pattern DATE_TIME = Pattern.compile(
            "(\\d{4})-?(\\d{2})-?(\\d{2})(?:[T ](\\d{2}):?(\\d{2})(?::?(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}(?::?\\d{2})?)?",
            Pattern.CASE_INSENSITIVE);

    private DateTimeUtils() {
    }

    private static String format(String pattern, long millis, TimeZone tz) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(millis));
    }

    /** yyyyMMdd'T'HHmmss'Z' in UTC. */
    public static String convertToEasDateTime(long utcMillis) {
        return format("yyyyMMdd'T'HHmmss'Z'", utcMillis, UTC);
    }

    /** The UTC date of millis at 000000, compact form. */
    public static String millisToEasAllDayTime(long utcMidnightMillis) {
        // The quoted literal throws away the time of day: 18:00 UTC on 15 January 2024 still gives
        // 20240115T000000Z.
        return format("yyyyMMdd'T000000Z'", utcMidnightMillis, UTC);
    }

    /** yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC. */
    public static String convertToEasDateTime3339(long millis) {
        return format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", millis, UTC);
    }

    /** RFC 3339 in tz with its offset; a null tz gives the UTC form. */
    public static String convertToLocalDateTime3339(long millis, TimeZone tz) {
        return tz == null ? convertToEasDateTime3339(millis) : millisToDateTime3339(millis, tz, true);
    }

    /** RFC 3339 in tz with its offset ("Z" for zero), with or without milliseconds. */
    public static String millisToDateTime3339(long millis, TimeZone tz, boolean withMillis) {
        // Example: millis 0 in Asia/Seoul gives 1970-01-01T09:00:00.000+09:00.
        return format(withMillis ? "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" : "yyyy-MM-dd'T'HH:mm:ssXXX", millis,
                tz == null ? UTC : tz);
    }

    /** Parses the compact EAS form (RFC 3339 is accepted too); throws IllegalArgumentException. */
    public static long parseDateTimeToMillis(String s) {
        return parseEmailDateTimeToMillis(s);
    }

    /** Parses an RFC 3339 / EAS date-time (the compact form too); throws IllegalArgumentException. */
    public static long parseEmailDateTimeToMillis(String s) {
        // A null input leaves m null, so it throws the same IllegalArgumentException as a string
        // that does not match.
        Matcher m = s == null ? null : DATE_TIME.matcher(s.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("bad date-time: " + s);
        }
        Calendar c = new GregorianCalendar(UTC);
        // clear() removes the current time that the constructor set, so the result carries no
        // leftover milliseconds.
        c.clear();
        // Missing time groups count as 0 through num, so a bare date gives midnight UTC. Calendar
        // months are zero-based, hence the -1.
        c.set(num(m.group(1)), num(m.group(2)) - 1, num(m.group(3)), num(m.group(4)), num(m.group(5)), num(m.group(6)));
        long millis = c.getTimeInMillis();
        String frac = m.group(7);
        if (frac != null) {
            // The fraction is padded, then cut to three digits: "5" gives 500 ms and "123456"
            // gives 123.
            millis += num((frac + "00").substring(0, 3));
        }
        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            // "+09:00" gives "0900", which is 540 minutes, and 9 h is subtracted, so 10:30+09:00
            // becomes 01:30 UTC. "-05" gives 300 minutes, which are added back.
            String digits = zone.substring(1).replace(":", "");
            int offMin = num(digits.substring(0, 2)) * 60 + (digits.length() > 2 ? num(digits.substring(2)) : 0);
            millis -= (zone.charAt(0) == '-' ? -offMin : offMin) * 60000L;
        }
        return millis;
    }

    /** As parseEmailDateTimeToMillis, but 0 on failure. */
    public static long safeParseEmailDateTimeToMillis(String s) {
        try {
            return parseEmailDateTimeToMillis(s);
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** The calendar date of millis in tz, at 00:00 UTC. */
    public static long getUtcAllDayCalendarTime(long millis, TimeZone tz) {
        return moveDate(millis, tz, UTC);
    }

    /** The UTC calendar date of utcMillis, at 00:00 in tz. */
    public static long getLocalAllDayCalendarTime(long utcMillis, TimeZone tz) {
        return moveDate(utcMillis, UTC, tz);
    }

    private static long moveDate(long millis, TimeZone from, TimeZone to) {
        // A null zone on either side falls back to the device default.
        Calendar src = new GregorianCalendar(from == null ? TimeZone.getDefault() : from);
        src.setTimeInMillis(millis);
        Calendar dst = new GregorianCalendar(to == null ? TimeZone.getDefault() : to);
        // Example: 2027-01-04T15:00Z read in Asia/Seoul is 5 January, so getUtcAllDayCalendarTime
        // gives 2027-01-05T00:00Z.
        dst.clear();
        dst.set(src.get(Calendar.YEAR), src.get(Calendar.MONTH), src.get(Calendar.DAY_OF_MONTH));
        return dst.getTimeInMillis();
    }

    private static int num(String s) {
        return s == null ? 0 : Integer.parseInt(s);
    }
}
