// Part of the Exchange stand-in (see ExchangeServer.java): sending, delivery, replies, forwards and meeting messages.
package stubs.exchange;

import org.w3c.dom.Element;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.exchange.Ews.Ctx;
import stubs.exchange.Ews.Fail;
import stubs.exchange.Store.Att;
import stubs.exchange.Store.Folder;
import stubs.exchange.Store.Item;

/** Sending: delivery to local mailboxes, replies and forwards, meeting requests and responses; MIME of an item; AQS. */
final class Mail {
    private Mail() {
    }

    static String address(Element e) {
        Element a = Xml.find(e, "EmailAddress");
        return a == null ? null : a.getTextContent().trim();
    }

    /** Addresses in the recipient lists (To, Cc, Bcc, attendees) of p. */
    static Set<String> recipients(Element p, String... lists) {
        Set<String> r = new LinkedHashSet<>();
        for (String l : lists) {
            for (Element m : Xml.kids(Xml.kid(p, l))) {
                String a = address(m);
                if (a != null) r.add(a);
            }
        }
        return r;
    }

    static void checkSendAs(Ctx c, Element p) {
        String from = address(Xml.kid(p, "From"));
        if (from != null && !c.me.owns(from)) {
            throw new Fail("ErrorSendAsDenied", "The user account which was used to submit this request does not have the right"
                    + " to send mail on behalf of the specified sending account.");
        }
    }

    /** Sends p: a copy to each local recipient's inbox, and one in save (when not null). */
    static void send(Ews ews, Ctx c, String type, Element p, byte[] mime, List<Att> atts, Folder save) {
        if (mime != null) Ews.fromMime(p, mime, false);
        checkSendAs(c, p);
        if (Xml.kid(p, "From") == null) {
            Xml.put(p, Xml.fragment("<t:From>" + Ews.mailboxXml(c.me.displayName(), c.me.email()) + "</t:From>").get(0), false);
        }
        Xml.set(p, "DateTimeSent", Ews.now());
        Xml.set(p, "IsDraft", "false");
        Xml.remove(p, "DateTimeReceived");
        if (save != null) {
            Element cp = Xml.copy(p);
            Xml.set(cp, "IsRead", "true");
            copyAtts(ews, atts, ews.create(save, type, cp, mime, false, c));
        }
        Set<ServerMailbox> done = new LinkedHashSet<>();
        for (String a : recipients(p, "ToRecipients", "CcRecipients", "BccRecipients")) {
            // Only recipients with a mailbox in this store get a copy; any other address is
            // dropped with no relay and no non-delivery report, unlike Exchange, which routes
            // external mail onward or reports the failure back to the sender.
            ServerMailbox rb = ews.store.box(a);
            if (rb != null && done.add(rb)) deliver(ews, rb, type, p, mime, atts);
        }
    }

    static Item deliver(Ews ews, ServerMailbox rb, String type, Element p, byte[] mime, List<Att> atts) {
        Element cp = Xml.copy(p);
        Xml.remove(cp, "BccRecipients");
        Xml.set(cp, "IsRead", "false");
        Xml.set(cp, "IsDraft", "false");
        Item it = ews.create(rb.wellKnown.get("inbox"), type, cp, mime, false, null);
        copyAtts(ews, atts, it);
        if (type.equals("MeetingRequest")) {
            Item cal = byUid(ews, rb, it.text("UID"));
            Element cp2 = calendarProps(it.props);
            Xml.set(cp2, "MyResponseType", "NoResponseReceived");
            Xml.set(cp2, "LegacyFreeBusyStatus", "Tentative");
            if (cal == null) {
                ews.create(rb.wellKnown.get("calendar"), "CalendarItem", cp2, null, false, null);
            } else {
                for (Element k : Xml.kids(cp2)) if (!k.getLocalName().equals("MyResponseType")) Xml.put(cal.props, k, true);
                ews.store.changed(cal, false);
            }
        }
        if (type.equals("MeetingCancellation")) {
            Item cal = byUid(ews, rb, it.text("UID"));
            if (cal != null) {
                Xml.set(cal.props, "IsCancelled", "true");
                ews.store.changed(cal, false);
            }
        }
        return it;
    }

    static void copyAtts(Ews ews, List<Att> atts, Item to) {
        for (Att a : atts) {
            Att b = new Att();
            b.name = a.name;
            b.type = a.type;
            b.contentId = a.contentId;
            b.location = a.location;
            b.inline = a.inline;
            b.photo = a.photo;
            b.content = a.content;
            b.item = a.item;
            ews.store.addAtt(to, b);
        }
    }

    static Item byUid(Ews ews, ServerMailbox box, String uid) {
        for (Item it : ews.store.itemsIn(box.wellKnown.get("calendar"))) if (uid != null && uid.equals(it.text("UID"))) return it;
        return null;
    }

    static final String[] CALENDAR = {"Subject", "Body", "Start", "End", "StartTimeZone", "EndTimeZone", "IsAllDayEvent",
            "Location", "UID", "Organizer", "RequiredAttendees", "OptionalAttendees", "Resources", "Recurrence",
            "LegacyFreeBusyStatus", "Importance", "Sensitivity", "Categories", "IsMeeting", "IsResponseRequested", "AllowNewTimeProposal"};

    static Element calendarProps(Element from) {
        Element p = Xml.newElement("CalendarItem");
        for (String n : CALENDAR) {
            Element k = Xml.kid(from, n);
            if (k != null) Xml.put(p, k, true);
        }
        Xml.set(p, "IsMeeting", "true");
        return p;
    }

    /** Meeting requests (or updates) to the local attendees of a calendar item, and a copy in sent items. */
    static void invite(Ews ews, Ctx c, Item cal, String kind) {
        Element p = calendarProps(cal.props);
        Xml.set(p, "ItemClass", "IPM.Schedule.Meeting.Request");
        Xml.set(p, "MeetingRequestType", kind);
        Element to = Xml.newElement("ToRecipients");
        for (String a : recipients(cal.props, "RequiredAttendees", "OptionalAttendees", "Resources")) {
            Xml.put(to, Xml.fragment(Ews.mailboxXml(null, a)).get(0), false);
        }
        if (Xml.kids(to).isEmpty()) return;
        Xml.put(p, to, true);
        send(ews, c, "MeetingRequest", p, null, cal.atts, cal.folder.box.wellKnown.get("sentitems"));
    }

    static void cancel(Ews ews, Ctx c, Item cal) {
        Element p = calendarProps(cal.props);
        Xml.set(p, "ItemClass", "IPM.Schedule.Meeting.Canceled");
        Xml.set(p, "Subject", "Canceled: " + (cal.text("Subject") == null ? "" : cal.text("Subject")));
        Element to = Xml.newElement("ToRecipients");
        for (String a : recipients(cal.props, "RequiredAttendees", "OptionalAttendees", "Resources")) {
            Xml.put(to, Xml.fragment(Ews.mailboxXml(null, a)).get(0), false);
        }
        if (Xml.kids(to).isEmpty()) return;
        Xml.put(p, to, true);
        send(ews, c, "MeetingCancellation", p, null, List.of(), null);
    }

    static String prefixed(String prefix, String subject) {
        subject = subject == null ? "" : subject;
        return subject.regionMatches(true, 0, prefix, 0, prefix.length()) ? subject : prefix + subject;
    }

    /** ReplyToItem / ForwardItem. */
    static String reply(Ews ews, Element el, String disp, Folder saved, Ctx c) {
        Ews.Ref r = ews.ref(Xml.kid(el, "ReferenceItemId"));
        ews.need(r.it.folder, c, Store.READ);
        Element orig = r.occ > 0 ? ews.view(r.it, r.occ) : r.it.props;
        boolean fwd = el.getLocalName().equals("ForwardItem");
        boolean meeting = fwd && (r.it.type.equals("CalendarItem") || r.it.type.equals("MeetingRequest"));
        Element p = meeting ? calendarProps(orig) : Xml.newElement("Message");
        String subject = Xml.text(el, "Subject");
        Xml.set(p, "Subject", subject != null ? subject : prefixed(fwd ? "FW: " : "RE: ", Xml.text(orig, "Subject")));
        for (String l : new String[]{"ToRecipients", "CcRecipients", "BccRecipients"}) {
            Element k = Xml.kid(el, l);
            if (k != null) Xml.put(p, k, true);
        }
        if (!fwd && Xml.kid(p, "ToRecipients") == null) {
            Element src = Xml.kid(orig, "From") != null ? Xml.kid(orig, "From") : Xml.kid(orig, "Organizer");
            Element to = Xml.newElement("ToRecipients");
            if (src != null) Xml.put(to, Xml.kid(src, "Mailbox"), false);
            Xml.put(p, to, true);
        }
        Element nb = Xml.kid(el, "NewBodyContent");
        Element ob = Xml.kid(orig, "Body");
        String text = nb == null ? "" : nb.getTextContent();
        if (nb != null && "Text".equals(nb.getAttribute("BodyType"))) text = "<div>" + Xml.esc(text) + "</div>";
        String old = ob == null ? "" : "HTML".equals(ob.getAttribute("BodyType")) ? ob.getTextContent() : Xml.esc(ob.getTextContent());
        Xml.set(p, "Body", text + "<hr>" + old).setAttribute("BodyType", "HTML");
        String mid = Xml.text(orig, "InternetMessageId");
        if (mid != null) {
            Xml.set(p, "InReplyTo", mid);
            Xml.set(p, "References", (Xml.text(orig, "References") == null ? "" : Xml.text(orig, "References") + " ") + mid);
        }
        if (Xml.kid(orig, "ConversationId") != null) Xml.put(p, Xml.kid(orig, "ConversationId"), true);
        List<Att> atts = new ArrayList<>();
        for (Att a : r.it.atts) if (fwd || a.inline) atts.add(a);
        String type = meeting ? "MeetingRequest" : "Message";
        if (meeting) Xml.set(p, "ItemClass", "IPM.Schedule.Meeting.Request");
        if (disp != null && disp.startsWith("Send")) {
            Folder save = disp.equals("SendAndSaveCopy") ? (saved != null ? saved : c.me.wellKnown.get("sentitems")) : null;
            send(ews, c, type, p, null, atts, save);
            return "<m:Items/>";
        }
        Folder drafts = saved != null ? saved : c.me.wellKnown.get("drafts");
        ews.need(drafts, c, Store.CREATE);
        Xml.set(p, "IsDraft", "true");
        Xml.set(p, "IsRead", "true");
        Item d = ews.create(drafts, type, p, null, false, c);
        copyAtts(ews, atts, d);
        return "<m:Items>" + Ews.idOnly(d, 0) + "</m:Items>";
    }

    /** AcceptItem / TentativelyAcceptItem / DeclineItem on a meeting request or calendar item. */
    static String respond(Ews ews, Element el, String disp, Folder saved, Ctx c) {
        Ews.Ref r = ews.ref(Xml.kid(el, "ReferenceItemId"));
        Item req = r.it;
        ews.need(req.folder, c, Store.EDIT);
        String kind = el.getLocalName();
        String response = kind.startsWith("Accept") ? "Accept" : kind.startsWith("Tentative") ? "Tentative" : "Decline";
        ServerMailbox box = req.folder.box;
        Item cal = req.type.equals("CalendarItem") ? req : byUid(ews, box, req.text("UID"));
        if (cal == null) cal = ews.create(box.wellKnown.get("calendar"), "CalendarItem", calendarProps(req.props), null, false, c);
        Xml.set(cal.props, "MyResponseType", response);
        Xml.set(cal.props, "LegacyFreeBusyStatus", response.equals("Accept") ? "Busy" : response.equals("Tentative") ? "Tentative" : "Free");
        ews.store.changed(cal, false);
        Folder trash = box.wellKnown.get("deleteditems");
        if (req.type.equals("MeetingRequest") && trash != null) ews.store.move(req, trash);
        String organizer = address(Xml.kid(cal.props, "Organizer"));
        ServerMailbox ob = ews.store.box(organizer);
        Item oc = ob == null || ob == box ? null : byUid(ews, ob, cal.text("UID"));
        if (oc != null) {
            for (Element a : Xml.kids(oc.props)) {
                if (!a.getLocalName().endsWith("Attendees")) continue;
                for (Element at : Xml.kids(a)) if (box.owns(address(at))) Xml.set(at, "ResponseType", response);
            }
            ews.store.changed(oc, false);
        }
        Element p = Xml.newElement("MeetingResponse");
        Xml.set(p, "ItemClass", "IPM.Schedule.Meeting.Resp." + (response.equals("Accept") ? "Pos" : response.equals("Tentative") ? "Tent" : "Neg"));
        Xml.set(p, "Subject", (response.equals("Accept") ? "Accepted: " : response.equals("Tentative") ? "Tentative: " : "Declined: ")
                + (cal.text("Subject") == null ? "" : cal.text("Subject")));
        Xml.set(p, "UID", cal.text("UID"));
        if (Xml.kid(el, "Body") != null) Xml.put(p, Xml.kid(el, "Body"), true);
        if (organizer != null) Xml.put(p, Xml.fragment("<t:ToRecipients>" + Ews.mailboxXml(null, organizer) + "</t:ToRecipients>").get(0), true);
        String calId = response.equals("Decline") ? "" : Ews.idOnly(cal, 0);
        if (response.equals("Decline")) {
            if (trash != null && cal.folder != trash) ews.store.move(cal, trash);
        }
        if (disp != null && disp.startsWith("Send")) {
            Folder save = disp.equals("SendAndSaveCopy") ? (saved != null ? saved : box.wellKnown.get("sentitems")) : null;
            send(ews, c, "MeetingResponse", p, null, List.of(), save);
            return "<m:Items>" + calId + "</m:Items>";
        }
        Item d = ews.create(saved != null ? saved : box.wellKnown.get("drafts"), "MeetingResponse", p, null, false, c);
        return "<m:Items>" + Ews.idOnly(d, 0) + calId + "</m:Items>";
    }

    // ---- MIME of an item that came without it

    static String list(Element p, String name) {
        List<String> r = new ArrayList<>();
        for (Element m : Xml.kids(Xml.kid(p, name))) r.add(Mime.address(Xml.text(m, "Name"), address(m)));
        return String.join(", ", r);
    }

    static byte[] mime(Ews ews, Item it) {
        Element p = it.props;
        List<String> h = new ArrayList<>();
        Element from = Xml.kid(p, "From") != null ? Xml.kid(p, "From") : Xml.kid(p, "Organizer");
        if (from != null) h.add("From: " + Mime.address(Xml.text(Xml.kid(from, "Mailbox"), "Name"), address(from)));
        if (Xml.kid(p, "ToRecipients") != null) h.add("To: " + list(p, "ToRecipients"));
        if (Xml.kid(p, "CcRecipients") != null) h.add("Cc: " + list(p, "CcRecipients"));
        h.add("Subject: " + Mime.word(it.text("Subject") == null ? "" : it.text("Subject")));
        String sent = it.text("DateTimeSent") != null ? it.text("DateTimeSent") : it.text("DateTimeCreated");
        if (sent != null) h.add("Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(Ews.time(sent).atOffset(ZoneOffset.UTC)));
        if (it.text("InternetMessageId") != null) h.add("Message-ID: " + it.text("InternetMessageId"));
        if (it.text("InReplyTo") != null) h.add("In-Reply-To: " + it.text("InReplyTo"));
        if (it.text("References") != null) h.add("References: " + it.text("References"));
        if ("High".equals(it.text("Importance")) || "Low".equals(it.text("Importance"))) h.add("Importance: " + it.text("Importance"));
        Element body = Xml.kid(p, "Body");
        List<Mime.Part> parts = new ArrayList<>();
        for (Att a : it.atts) {
            parts.add(new Mime.Part(a.name, a.item != null ? "message/rfc822" : a.type, a.contentId, a.inline,
                    a.item != null ? ews.mimeOf(a.item) : a.content));
        }
        String cal = it.text("Start") == null || it.type.equals("Task") ? null : ical(it);
        return Mime.build(h, body == null || "HTML".equals(body.getAttribute("BodyType")), body == null ? "" : body.getTextContent(), cal, parts);
    }

    static String ical(Item it) {
        Element p = it.props;
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
        String method = it.type.equals("MeetingCancellation") ? "CANCEL" : it.type.equals("MeetingResponse") ? "REPLY" : "REQUEST";
        // SEQUENCE is always written as 0, even for updates sent through invite, whereas Exchange
        // raises the iCalendar sequence number with each meeting update so clients can order them.
        StringBuilder b = new StringBuilder("BEGIN:VCALENDAR\r\nPRODID:stand-in\r\nVERSION:2.0\r\nMETHOD:").append(method)
                .append("\r\nBEGIN:VEVENT\r\nUID:").append(it.text("UID")).append("\r\nDTSTAMP:").append(f.format(Instant.now()))
                .append("\r\nDTSTART:").append(f.format(Ews.time(it.text("Start"))))
                .append("\r\nDTEND:").append(f.format(Ews.time(it.text("End") == null ? it.text("Start") : it.text("End"))))
                .append("\r\nSUMMARY:").append(it.text("Subject") == null ? "" : it.text("Subject").replace("\n", " "));
        if (it.text("Location") != null) b.append("\r\nLOCATION:").append(it.text("Location"));
        String org = address(Xml.kid(p, "Organizer"));
        if (org != null) b.append("\r\nORGANIZER:mailto:").append(org);
        for (String a : recipients(p, "RequiredAttendees", "OptionalAttendees")) b.append("\r\nATTENDEE;RSVP=TRUE:mailto:").append(a);
        return b.append("\r\nSEQUENCE:0\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").toString();
    }

    // ---- AQS (QueryString)

    static final Pattern TERM = Pattern.compile("(\\w+):(\"[^\"]*\"|\\([^)]*\\)|\\S+)|\"([^\"]*)\"|\\(([^)]*)\\)|(\\S+)");

    static boolean query(String q, Item it) {
        // Only an upper-case OR surrounded by whitespace splits alternatives, and AND is merely
        // skipped; NOT and nested groups have no meaning here and are matched as ordinary words,
        // unlike Exchange's AQS, which treats them as operators.
        for (String alt : q.split("\\s+OR\\s+")) if (allTerms(alt, it)) return true;
        return false;
    }

    static boolean allTerms(String q, Item it) {
        Matcher m = TERM.matcher(q);
        while (m.find()) {
            String key = m.group(1) == null ? null : m.group(1).toLowerCase(Locale.ROOT);
            String v = m.group(1) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            v = v.replaceAll("^[\"(]|[\")]$", "").toLowerCase(Locale.ROOT);
            if (key == null && (v.equals("and") || v.isEmpty())) continue;
            if ("received".equals(key) || "sent".equals(key)) {
                String t = it.text(key.equals("received") ? "DateTimeReceived" : "DateTimeSent");
                if (t == null) return false;
                LocalDate d = Ews.time(t).atZone(ZoneOffset.UTC).toLocalDate();
                String[] range = v.split("\\.\\.");
                if (d.isBefore(date(range[0])) || d.isAfter(date(range[range.length - 1]))) return false;
                continue;
            }
            String hay;
            if ("subject".equals(key)) hay = it.text("Subject");
            else if ("from".equals(key)) hay = text(it.props, "From") + text(it.props, "Sender");
            else if ("to".equals(key) || "cc".equals(key)) hay = text(it.props, key.equals("to") ? "ToRecipients" : "CcRecipients");
            else if ("body".equals(key)) hay = it.text("Body");
            else hay = it.text("Subject") + " " + it.text("Body") + " " + text(it.props, "From") + " " + text(it.props, "ToRecipients")
                        + " " + text(it.props, "CcRecipients");
            if (hay == null || !hay.toLowerCase(Locale.ROOT).contains(v)) return false;
        }
        return true;
    }

    static String text(Element p, String name) {
        Element k = Xml.kid(p, name);
        return k == null ? "" : k.getTextContent();
    }

    /**
     * Only an M/D/YYYY date or a string starting with an ISO date is understood here, whereas
     * Exchange's AQS also takes relative words such as today or yesterday for received and sent.
     */
    static LocalDate date(String s) {
        if (s.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
            String[] p = s.split("/");
            return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[0]), Integer.parseInt(p[1]));
        }
        return LocalDate.parse(s.substring(0, 10));
    }
}
