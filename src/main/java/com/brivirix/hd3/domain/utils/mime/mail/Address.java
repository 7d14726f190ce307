package com.brivirix.hd3.domain.utils.mime.mail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** An e-mail address with an optional display name. */
public class Address {
    // Packed storage form: entries split by \u0001, each "address" or "address\u0002personal".
    private static final String LIST_DELIMITER = "\u0001";
    private static final String PERSONAL_DELIMITER = "\u0002";
    private static final Pattern VALID = Pattern.compile("[^\\s@<>(),;:\"]+@[^\\s@<>(),;:\"]+");
    private static final Address[] EMPTY = new Address[0];

    private final String address;
    private final String personal;

    public Address(String address, String personal) {
        this.address = address;
        this.personal = personal == null || personal.trim().isEmpty() ? null : personal.trim();
    }

    public String getAddress() {
        return address;
    }

    public String getPersonal() {
        return personal;
    }

    /** "Personal" <address> (quotes and backslashes escaped), or the bare address. */
    @Override
    public String toString() {
        if (personal == null) {
            return address;
        }
        return "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\" <" + address + ">";
    }

    /** Parses an RFC 822 list split by ',' or ';'; invalid entries are dropped; never null. */
    public static Address[] parse(String list) {
        if (list == null) {
            return EMPTY;
        }
        List<Address> out = new ArrayList<>();
        boolean quoted = false;
        int angle = 0;
        int paren = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '\\' && quoted) {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted) {
                if (c == '<') angle++;
                else if (c == '>') angle = Math.max(0, angle - 1);
                else if (c == '(') paren++;
                else if (c == ')') paren = Math.max(0, paren - 1);
                else if ((c == ',' || c == ';') && angle == 0 && paren == 0) {
                    add(out, list.substring(start, i));
                    start = i + 1;
                }
            }
        }
        add(out, list.substring(start));
        return out.toArray(EMPTY);
    }

    private static void add(List<Address> out, String s) {
        Address a = parseOne(s);
        if (a != null) {
            out.add(a);
        }
    }

    private static Address parseOne(String s) {
        String addr;
        String name;
        int lt = s.lastIndexOf('<');
        int gt = s.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            addr = s.substring(lt + 1, gt);
            name = s.substring(0, lt).trim();
        } else {
            // "addr (comment)": the comment is the display name
            int lp = s.indexOf('(');
            int rp = s.lastIndexOf(')');
            addr = lp >= 0 ? s.substring(0, lp) : s;
            name = lp >= 0 && rp > lp ? s.substring(lp + 1, rp) : null;
        }
        addr = addr.trim();
        if (!VALID.matcher(addr).matches()) {
            return null;
        }
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
            name = name.substring(1, name.length() - 1).replaceAll("\\\\(.)", "$1");
        }
        return new Address(addr, name);
    }

    /** Packs addresses into the storage form read by unpack. */
    public static String pack(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (Address a : addresses) {
            if (sb.length() > 0) {
                sb.append(LIST_DELIMITER);
            }
            sb.append(a.address);
            if (a.personal != null) {
                sb.append(PERSONAL_DELIMITER).append(a.personal);
            }
        }
        return sb.toString();
    }

    /** Inverse of pack; null or empty gives an empty array. */
    public static Address[] unpack(String packed) {
        if (packed == null || packed.isEmpty()) {
            return EMPTY;
        }
        String[] entries = packed.split(LIST_DELIMITER);
        Address[] out = new Address[entries.length];
        for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(PERSONAL_DELIMITER, 2);
            out[i] = new Address(parts[0], parts.length > 1 ? parts[1] : null);
        }
        return out;
    }
}
