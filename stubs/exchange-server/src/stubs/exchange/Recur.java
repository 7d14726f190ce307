// Part of the Exchange stand-in (see ExchangeServer.java): recurrence expansion.
package stubs.exchange;

import org.w3c.dom.Element;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/** Expands an EWS Recurrence element into occurrence dates. */
final class Recur {
    private Recur() {
    }

    static LocalDate date(String s) {
        return s == null ? null : LocalDate.parse(s.substring(0, 10));
    }

    static boolean isRange(String n) {
        return n.equals("NoEndRecurrence") || n.equals("EndDateRecurrence") || n.equals("NumberedRecurrence");
    }

    /** True when the range has an end (numbered or end date). */
    static boolean bounded(Element rec) {
        for (Element k : Xml.kids(rec)) if (isRange(k.getLocalName())) return !k.getLocalName().equals("NoEndRecurrence");
        return false;
    }

    /** The occurrence dates in order (occurrence index = position + 1): at most max, none after until (null = no limit). */
    static List<LocalDate> dates(Element rec, int max, LocalDate until) {
        Element pat = null;
        Element range = null;
        for (Element k : Xml.kids(rec)) {
            if (isRange(k.getLocalName())) range = k;
            else pat = k;
        }
        List<LocalDate> r = new ArrayList<>();
        if (pat == null || range == null) return r;
        LocalDate start = date(Xml.text(range, "StartDate"));
        String n = Xml.text(range, "NumberOfOccurrences");
        if (n != null) max = Math.min(max, Integer.parseInt(n));
        LocalDate end = date(Xml.text(range, "EndDate"));
        if (end != null && (until == null || end.isBefore(until))) until = end;
        // An open-ended series is cut off 100 years after its start here, unlike Exchange, where a
        // NoEndRecurrence has no last occurrence.
        if (until == null) until = start.plusYears(100);
        String p = pat.getLocalName();
        // A regeneration pattern yields only the start date in this stub, whereas in Exchange such
        // a pattern makes the next task only when the current one is completed, so there is no
        // fixed series of dates.
        if (p.endsWith("Regeneration")) {
            r.add(start);
            return r;
        }
        int interval = Xml.text(pat, "Interval") == null ? 1 : Math.max(1, Integer.parseInt(Xml.text(pat, "Interval")));
        Set<DayOfWeek> days = days(Xml.text(pat, "DaysOfWeek"));
        String dom = Xml.text(pat, "DayOfMonth");
        String index = Xml.text(pat, "DayOfWeekIndex");
        Month month = Xml.text(pat, "Month") == null ? null : Month.valueOf(Xml.text(pat, "Month").toUpperCase());
        String fdw = Xml.text(pat, "FirstDayOfWeek");
        DayOfWeek first = fdw == null ? DayOfWeek.SUNDAY : DayOfWeek.valueOf(fdw.toUpperCase());
        LocalDate week0 = start.with(TemporalAdjusters.previousOrSame(first));
        YearMonth month0 = YearMonth.from(start);
        for (LocalDate d = start; !d.isAfter(until) && r.size() < max; d = d.plusDays(1)) {
            boolean ok;
            long months = ChronoUnit.MONTHS.between(month0, YearMonth.from(d));
            switch (p) {
                case "DailyRecurrence":
                    ok = ChronoUnit.DAYS.between(start, d) % interval == 0;
                    break;
                case "WeeklyRecurrence":
                    ok = days.contains(d.getDayOfWeek())
                            && ChronoUnit.WEEKS.between(week0, d.with(TemporalAdjusters.previousOrSame(first))) % interval == 0;
                    break;
                case "AbsoluteMonthlyRecurrence":
                    ok = months % interval == 0 && d.getDayOfMonth() == Math.min(Integer.parseInt(dom), d.lengthOfMonth());
                    break;
                case "RelativeMonthlyRecurrence":
                    ok = months % interval == 0 && nth(d, days, index);
                    break;
                case "AbsoluteYearlyRecurrence":
                    ok = d.getMonth() == month && d.getDayOfMonth() == Math.min(Integer.parseInt(dom), d.lengthOfMonth());
                    break;
                case "RelativeYearlyRecurrence":
                    ok = d.getMonth() == month && nth(d, days, index);
                    break;
                default:
                    ok = false;
            }
            if (ok) r.add(d);
        }
        return r;
    }

    static Set<DayOfWeek> days(String s) {
        Set<DayOfWeek> r = EnumSet.noneOf(DayOfWeek.class);
        if (s == null) return r;
        for (String d : s.trim().split("\\s+")) {
            switch (d) {
                case "Day":
                    r.addAll(EnumSet.allOf(DayOfWeek.class));
                    break;
                case "Weekday":
                    r.addAll(EnumSet.range(DayOfWeek.MONDAY, DayOfWeek.FRIDAY));
                    break;
                case "WeekendDay":
                    r.add(DayOfWeek.SATURDAY);
                    r.add(DayOfWeek.SUNDAY);
                    break;
                default:
                    if (!d.isEmpty()) r.add(DayOfWeek.valueOf(d.toUpperCase()));
            }
        }
        return r;
    }

    private static boolean nth(LocalDate d, Set<DayOfWeek> days, String index) {
        List<LocalDate> hits = new ArrayList<>();
        for (LocalDate x = d.withDayOfMonth(1); x.getMonth() == d.getMonth(); x = x.plusDays(1)) {
            if (days.contains(x.getDayOfWeek())) hits.add(x);
        }
        int i;
        switch (index == null ? "First" : index) {
            case "Second": i = 1; break;
            case "Third": i = 2; break;
            case "Fourth": i = 3; break;
            case "Last": i = hits.size() - 1; break;
            default: i = 0;
        }
        return i >= 0 && i < hits.size() && hits.get(i).equals(d);
    }
}
