// Part of the Exchange stand-in (see ExchangeServer.java): MIME building and parsing.
package stubs.exchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Just enough RFC 822 / MIME to read what a client sends and to write an item back as MIME. */
final class Mime {
    final Map<String, String> headers = new LinkedHashMap<>();
    byte[] body;
    final List<Mime> parts = new ArrayList<>();

    private Mime() {
    }

    static Mime parse(byte[] data) {
        Mime m = new Mime();
        String all = new String(data, StandardCharsets.ISO_8859_1);
        int split = all.indexOf("\r\n\r\n");
        int skip = 4;
        int lf = all.indexOf("\n\n");
        if (split < 0 || lf >= 0 && lf < split) {
            split = lf;
            skip = 2;
        }
        String head = split < 0 ? all : all.substring(0, split);
        String raw = split < 0 ? "" : all.substring(split + skip);
        for (String line : head.replaceAll("\r?\n[ \t]+", " ").split("\r?\n")) {
            int c = line.indexOf(':');
            if (c > 0) m.headers.putIfAbsent(line.substring(0, c).trim().toLowerCase(), line.substring(c + 1).trim());
        }
        String boundary = m.param("content-type", "boundary");
        if (m.type().startsWith("multipart/") && boundary != null) {
            String[] chunks = raw.split("(^|\r?\n)--" + Pattern.quote(boundary));
            for (int i = 1; i < chunks.length; i++) {
                String c = chunks[i];
                if (c.startsWith("--")) break;
                c = c.replaceFirst("^[ \t]*\r?\n", "");
                m.parts.add(parse(c.getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        String cte = m.header("content-transfer-encoding");
        byte[] bytes = raw.getBytes(StandardCharsets.ISO_8859_1);
        if ("base64".equalsIgnoreCase(cte)) bytes = Base64.getMimeDecoder().decode(raw.replaceAll("[^A-Za-z0-9+/=]", ""));
        else if ("quoted-printable".equalsIgnoreCase(cte)) bytes = qp(raw);
        m.body = bytes;
        return m;
    }

    String header(String name) {
        return headers.get(name);
    }

    /** A header decoded from RFC 2047 encoded words. */
    String text(String name) {
        String v = headers.get(name);
        return v == null ? null : decodeWords(v);
    }

    String type() {
        String ct = headers.get("content-type");
        return ct == null ? "text/plain" : ct.split(";")[0].trim().toLowerCase();
    }

    String param(String header, String name) {
        String v = headers.get(header);
        if (v == null) return null;
        Matcher mt = Pattern.compile("(?i);\\s*" + name + "\\*?=\\s*(\"([^\"]*)\"|[^;\\s]+)").matcher(v);
        if (!mt.find()) return null;
        return decodeWords(mt.group(2) != null ? mt.group(2) : mt.group(1));
    }

    String bodyText() {
        String cs = param("content-type", "charset");
        Charset c;
        try {
            c = cs == null ? StandardCharsets.UTF_8 : Charset.forName(cs);
        } catch (RuntimeException e) {
            c = StandardCharsets.UTF_8;
        }
        return new String(body, c);
    }

    /** The body part to show: {isHtml, text}; html preferred. */
    String[] mainBody() {
        Mime html = first("text/html");
        Mime plain = first("text/plain");
        if (html != null) return new String[]{"HTML", html.bodyText()};
        if (plain != null) return new String[]{"Text", plain.bodyText()};
        return null;
    }

    private Mime first(String type) {
        if (parts.isEmpty()) return type.equals(type()) && !isAttachment() ? this : null;
        for (Mime p : parts) {
            Mime f = p.first(type);
            if (f != null) return f;
        }
        return null;
    }

    boolean isAttachment() {
        String d = header("content-disposition");
        return d != null && d.toLowerCase().startsWith("attachment") || param("content-disposition", "filename") != null
                || param("content-type", "name") != null && !type().startsWith("text/");
    }

    /** Leaf parts that are attachments (everything but the body texts). */
    List<Mime> attachments() {
        List<Mime> r = new ArrayList<>();
        if (parts.isEmpty()) {
            if (isAttachment() || type().equals("message/rfc822")) r.add(this);
        } else {
            for (Mime p : parts) r.addAll(p.attachments());
        }
        return r;
    }

    String fileName() {
        String n = param("content-disposition", "filename");
        return n != null ? n : param("content-type", "name");
    }

    static String decodeWords(String v) {
        Matcher m = Pattern.compile("=\\?([^?]+)\\?([bBqQ])\\?([^?]*)\\?=(\\s+(?==\\?))?").matcher(v);
        StringBuffer b = new StringBuffer();
        while (m.find()) {
            byte[] d = m.group(2).equalsIgnoreCase("B") ? Base64.getDecoder().decode(m.group(3))
                    : qp(m.group(3).replace('_', ' '));
            String s;
            try {
                s = new String(d, Charset.forName(m.group(1)));
            } catch (RuntimeException e) {
                s = new String(d, StandardCharsets.UTF_8);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(s));
        }
        m.appendTail(b);
        return b.toString();
    }

    static byte[] qp(String s) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=' && i + 2 < s.length() && s.charAt(i + 1) == '\r' && s.charAt(i + 2) == '\n') {
                i += 2;
            } else if (c == '=' && i + 1 < s.length() && s.charAt(i + 1) == '\n') {
                i += 1;
            } else if (c == '=' && i + 2 < s.length()) {
                try {
                    o.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                    i += 2;
                } catch (NumberFormatException e) {
                    o.write(c);
                }
            } else {
                o.write(c);
            }
        }
        return o.toByteArray();
    }

    /** Splits an address list into {name, address} pairs. */
    static List<String[]> addresses(String list) {
        List<String[]> r = new ArrayList<>();
        if (list == null) return r;
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        int angle = 0;
        List<String> items = new ArrayList<>();
        for (char c : list.toCharArray()) {
            if (c == '"') quoted = !quoted;
            if (!quoted && c == '<') angle++;
            if (!quoted && c == '>') angle--;
            if (c == ',' && !quoted && angle == 0) {
                items.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        items.add(cur.toString());
        for (String s : items) {
            s = s.trim();
            if (s.isEmpty()) continue;
            int lt = s.lastIndexOf('<');
            if (lt >= 0) {
                String name = s.substring(0, lt).trim().replaceAll("^\"|\"$", "");
                r.add(new String[]{name.isEmpty() ? null : name, s.substring(lt + 1, s.indexOf('>', lt) < 0 ? s.length() : s.indexOf('>', lt)).trim()});
            } else {
                r.add(new String[]{null, s});
            }
        }
        return r;
    }

    // ---- writing

    static String word(String s) {
        for (char c : s.toCharArray()) {
            if (c > 126 || c < 32) return "=?UTF-8?B?" + Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)) + "?=";
        }
        return s;
    }

    static String address(String name, String email) {
        return name == null || name.isEmpty() ? "<" + email + ">" : "\"" + word(name) + "\" <" + email + ">";
    }

    static String b64(byte[] b) {
        return Base64.getMimeEncoder(76, "\r\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(b);
    }

    /** One attachment part for {@link #build}: {name, content type, content id, inline flag, bytes}. */
    static final class Part {
        final String name;
        final String type;
        final String contentId;
        final boolean inline;
        final byte[] content;

        Part(String name, String type, String contentId, boolean inline, byte[] content) {
            this.name = name;
            this.type = type;
            this.contentId = contentId;
            this.inline = inline;
            this.content = content;
        }
    }

    /** A message: headers, a text or html body (with a text/calendar alternative when calendar is set), attachments. */
    static byte[] build(List<String> headerLines, boolean html, String body, String calendar, List<Part> atts) {
        StringBuilder b = new StringBuilder();
        for (String h : headerLines) b.append(h).append("\r\n");
        b.append("MIME-Version: 1.0\r\n");
        String text = "Content-Type: text/" + (html ? "html" : "plain") + "; charset=\"utf-8\"\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + b64((body == null ? "" : body).getBytes(StandardCharsets.UTF_8)) + "\r\n";
        if (calendar != null) {
            String alt = "_stand_in_alternative_";
            text = "Content-Type: multipart/alternative; boundary=\"" + alt + "\"\r\n\r\n--" + alt + "\r\n" + text + "--" + alt
                    + "\r\nContent-Type: text/calendar; charset=\"utf-8\"; method=" + calendar.replaceAll("(?s).*METHOD:(\\w+).*", "$1")
                    + "\r\nContent-Transfer-Encoding: base64\r\n\r\n" + b64(calendar.getBytes(StandardCharsets.UTF_8)) + "\r\n--" + alt + "--\r\n";
        }
        if (atts.isEmpty()) {
            b.append(text);
        } else {
            // Every message written here uses this one fixed boundary, and the calendar
            // alternative uses its own fixed one, whereas Exchange generates a distinct boundary
            // string for each message it writes.
            String bnd = "_stand_in_boundary_";
            b.append("Content-Type: multipart/mixed; boundary=\"").append(bnd).append("\"\r\n\r\n");
            b.append("--").append(bnd).append("\r\n").append(text);
            for (Part a : atts) {
                b.append("--").append(bnd).append("\r\n");
                b.append("Content-Type: ").append(a.type == null ? "application/octet-stream" : a.type)
                        .append("; name=\"").append(word(a.name == null ? "" : a.name)).append("\"\r\n");
                b.append("Content-Disposition: ").append(a.inline ? "inline" : "attachment")
                        .append("; filename=\"").append(word(a.name == null ? "" : a.name)).append("\"\r\n");
                if (a.contentId != null) b.append("Content-ID: <").append(a.contentId).append(">\r\n");
                if ("message/rfc822".equals(a.type)) {
                    b.append("\r\n").append(new String(a.content, StandardCharsets.ISO_8859_1)).append("\r\n");
                } else {
                    b.append("Content-Transfer-Encoding: base64\r\n\r\n").append(b64(a.content)).append("\r\n");
                }
            }
            b.append("--").append(bnd).append("--\r\n");
        }
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
