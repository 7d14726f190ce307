// Part of the Exchange stand-in (see ExchangeServer.java): the server time zones.
package stubs.exchange;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.List;

/** The server's time zones: Windows ids and display names, with rules taken from the JDK's zone of the same place. */
final class TimeZones {
    static final String[][] ZONES = {
            {"Dateline Standard Time", "(UTC-12:00) International Date Line West", "Etc/GMT+12"},
            {"Hawaiian Standard Time", "(UTC-10:00) Hawaii", "Pacific/Honolulu"},
            {"Alaskan Standard Time", "(UTC-09:00) Alaska", "America/Anchorage"},
            {"Pacific Standard Time", "(UTC-08:00) Pacific Time (US & Canada)", "America/Los_Angeles"},
            {"US Mountain Standard Time", "(UTC-07:00) Arizona", "America/Phoenix"},
            {"Mountain Standard Time", "(UTC-07:00) Mountain Time (US & Canada)", "America/Denver"},
            {"Central Standard Time", "(UTC-06:00) Central Time (US & Canada)", "America/Chicago"},
            {"Eastern Standard Time", "(UTC-05:00) Eastern Time (US & Canada)", "America/New_York"},
            {"Atlantic Standard Time", "(UTC-04:00) Atlantic Time (Canada)", "America/Halifax"},
            {"E. South America Standard Time", "(UTC-03:00) Brasilia", "America/Sao_Paulo"},
            {"UTC", "(UTC) Coordinated Universal Time", "UTC"},
            {"GMT Standard Time", "(UTC+00:00) Dublin, Edinburgh, Lisbon, London", "Europe/London"},
            {"W. Europe Standard Time", "(UTC+01:00) Amsterdam, Berlin, Bern, Rome, Stockholm, Vienna", "Europe/Berlin"},
            {"Romance Standard Time", "(UTC+01:00) Brussels, Copenhagen, Madrid, Paris", "Europe/Paris"},
            {"Central Europe Standard Time", "(UTC+01:00) Belgrade, Bratislava, Budapest, Ljubljana, Prague", "Europe/Budapest"},
            {"GTB Standard Time", "(UTC+02:00) Athens, Bucharest", "Europe/Bucharest"},
            {"FLE Standard Time", "(UTC+02:00) Helsinki, Kyiv, Riga, Sofia, Tallinn, Vilnius", "Europe/Helsinki"},
            {"Israel Standard Time", "(UTC+02:00) Jerusalem", "Asia/Jerusalem"},
            {"Russian Standard Time", "(UTC+03:00) Moscow, St. Petersburg", "Europe/Moscow"},
            {"Arabian Standard Time", "(UTC+04:00) Abu Dhabi, Muscat", "Asia/Dubai"},
            {"India Standard Time", "(UTC+05:30) Chennai, Kolkata, Mumbai, New Delhi", "Asia/Kolkata"},
            {"SE Asia Standard Time", "(UTC+07:00) Bangkok, Hanoi, Jakarta", "Asia/Bangkok"},
            {"China Standard Time", "(UTC+08:00) Beijing, Chongqing, Hong Kong, Urumqi", "Asia/Shanghai"},
            {"Singapore Standard Time", "(UTC+08:00) Kuala Lumpur, Singapore", "Asia/Singapore"},
            {"Taipei Standard Time", "(UTC+08:00) Taipei", "Asia/Taipei"},
            {"Tokyo Standard Time", "(UTC+09:00) Osaka, Sapporo, Tokyo", "Asia/Tokyo"},
            {"Korea Standard Time", "(UTC+09:00) Seoul", "Asia/Seoul"},
            {"AUS Eastern Standard Time", "(UTC+10:00) Canberra, Melbourne, Sydney", "Australia/Sydney"},
            {"New Zealand Standard Time", "(UTC+12:00) Auckland, Wellington", "Pacific/Auckland"},
    };

    private TimeZones() {
    }

    /** The JDK zone for a Windows id (or an IANA id), null when unknown. */
    static ZoneId zone(String id) {
        if (id == null) return null;
        for (String[] z : ZONES) if (z[0].equals(id)) return ZoneId.of(z[2]);
        try {
            return ZoneId.of(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String bias(int offsetSeconds) {
        Duration d = Duration.ofSeconds(-offsetSeconds);
        return d.isNegative() ? "-" + d.negated() : d.toString();
    }

    /** A TimeZoneDefinition element as GetServerTimeZones returns it. */
    static String definition(String[] z) {
        ZoneRules rules = ZoneId.of(z[2]).getRules();
        ZoneOffset std = rules.getStandardOffset(Instant.now());
        List<ZoneOffsetTransitionRule> tr = rules.getTransitionRules();
        String base = "trule:Microsoft/Registry/" + z[0] + "/";
        StringBuilder b = new StringBuilder("<t:TimeZoneDefinition Id=\"").append(Xml.esc(z[0])).append("\" Name=\"")
                .append(Xml.esc(z[1])).append("\"><t:Periods>");
        b.append("<t:Period Bias=\"").append(bias(std.getTotalSeconds())).append("\" Name=\"Standard\" Id=\"").append(Xml.esc(base)).append("1-Standard\"/>");
        if (tr.size() == 2) {
            int dst = tr.get(0).getOffsetAfter().getTotalSeconds() > std.getTotalSeconds() ? tr.get(0).getOffsetAfter().getTotalSeconds()
                    : tr.get(1).getOffsetAfter().getTotalSeconds();
            b.append("<t:Period Bias=\"").append(bias(dst)).append("\" Name=\"Daylight\" Id=\"").append(Xml.esc(base)).append("1-Daylight\"/>");
        }
        b.append("</t:Periods><t:TransitionsGroups><t:TransitionsGroup Id=\"0\">");
        if (tr.size() == 2) {
            for (ZoneOffsetTransitionRule r : tr) {
                boolean toDst = r.getOffsetAfter().getTotalSeconds() > std.getTotalSeconds();
                int dom = r.getDayOfMonthIndicator();
                int occurrence = dom < 0 ? -1 : (dom - 1) / 7 + 1;
                long local = r.getLocalTime().toSecondOfDay() + (r.isMidnightEndOfDay() ? 86400 : 0);
                if (r.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.UTC) local += r.getOffsetBefore().getTotalSeconds();
                if (r.getTimeDefinition() == ZoneOffsetTransitionRule.TimeDefinition.STANDARD) local += r.getOffsetBefore().getTotalSeconds() - r.getStandardOffset().getTotalSeconds();
                b.append("<t:RecurringDayTransition><t:To Kind=\"Period\">").append(Xml.esc(base)).append(toDst ? "1-Daylight" : "1-Standard")
                        .append("</t:To><t:TimeOffset>").append(Duration.ofSeconds(local)).append("</t:TimeOffset>")
                        .append(Xml.el("Month", r.getMonth().getValue()))
                        .append(Xml.el("DayOfWeek", r.getDayOfWeek() == null ? "Sunday" : cap(r.getDayOfWeek().name())))
                        .append(Xml.el("Occurrence", occurrence)).append("</t:RecurringDayTransition>");
            }
        } else {
            b.append("<t:Transition><t:To Kind=\"Period\">").append(Xml.esc(base)).append("1-Standard</t:To></t:Transition>");
        }
        b.append("</t:TransitionsGroup></t:TransitionsGroups><t:Transitions><t:Transition><t:To Kind=\"Group\">0</t:To></t:Transition></t:Transitions></t:TimeZoneDefinition>");
        return b.toString();
    }

    static String cap(String s) {
        return s.charAt(0) + s.substring(1).toLowerCase();
    }
}
