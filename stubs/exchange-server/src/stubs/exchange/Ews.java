// Part of the Exchange stand-in (see ExchangeServer.java): the EWS SOAP operations, answered from the stored state.
package stubs.exchange;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import stubs.exchange.Store.Att;
import stubs.exchange.Store.Folder;
import stubs.exchange.Store.Item;

/** The EWS SOAP operations of the stand-in, each answered from the {@link Store}. */
final class Ews {
    final ExchangeServer server;
    final Store store;

    Ews(ExchangeServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** An EWS error, answered as a response message with this ResponseCode and MessageText. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String text) {
            super(text);
            this.code = code;
        }
    }

    /** Who is asking, and the time zone of the TimeZoneContext header. */
    static final class Ctx {
        String user;
        ServerMailbox me;
        String tz;
    }

    static Fail notFound() {
        return new Fail("ErrorItemNotFound", "The specified object was not found in the store.");
    }

    static Fail folderNotFound() {
        return new Fail("ErrorFolderNotFound", "The specified folder could not be found in the store.");
    }

    static Fail denied() {
        return new Fail("ErrorAccessDenied", "Access is denied. Check credentials and try again.");
    }

    static final Set<String> DYNAMIC = Set.of("ItemId", "ParentFolderId", "Attachments", "HasAttachments", "MimeContent",
            "LastModifiedTime", "CalendarItemType", "FirstOccurrence", "LastOccurrence", "ModifiedOccurrences",
            "DeletedOccurrences", "Size", "EffectiveRights", "ResponseObjects", "FolderId", "ChildFolderCount",
            "TotalCount", "UnreadCount");
    static final Set<String> MIME_FIELDS = Set.of("Subject", "Body", "From", "ToRecipients", "CcRecipients", "BccRecipients");
    static final Set<String> MESSAGES = Set.of("Message", "MeetingRequest", "MeetingResponse", "MeetingCancellation", "MeetingMessage");

    String handle(String op, Element req, Ctx c) {
        switch (op) {
            case "GetFolder": return getFolder(req, c);
            case "FindFolder": return findFolder(req, c);
            case "SyncFolderHierarchy": return syncFolderHierarchy(req, c);
            case "CreateFolder": return createFolder(req, c);
            case "UpdateFolder": return updateFolder(req, c);
            case "MoveFolder": return moveFolder(req, c);
            case "EmptyFolder": return emptyFolder(req, c);
            case "SyncFolderItems": return syncFolderItems(req, c);
            case "GetItem": return getItem(req, c);
            case "FindItem": return findItem(req, c);
            case "CreateItem": return createItem(req, c);
            case "UpdateItem": return updateItem(req, c);
            case "DeleteItem": return deleteItem(req, c);
            case "MoveItem": return moveItem(req, c);
            case "CreateAttachment": return createAttachment(req, c);
            case "DeleteAttachment": return deleteAttachment(req, c);
            case "GetAttachment": return getAttachment(req, c);
            case "ResolveNames": return resolveNames(req, c);
            case "ConvertId": return convertId(req, c);
            case "GetUserAvailabilityRequest": return availability(req, c);
            case "GetUserOofSettingsRequest": return getOof(req, c);
            case "SetUserOofSettingsRequest": return setOof(req, c);
            case "GetServerTimeZones": return serverTimeZones(req);
            case "Subscribe": return subscribe(req, c);
            case "Unsubscribe": return unsubscribe(req);
            case "FindPeople": return findPeople(req, c);
            case "GetPersona": return getPersona(req);
            case "GetUserPhoto": return getUserPhoto(req);
            default: return null;
        }
    }

    // ---- response building

    String msg(String op, String payload) {
        Fail f = server.takeFailure(op);
        if (f != null) return err(op, f);
        return ok(op, payload);
    }

    /** A success message; a failure queued by failNext is answered before any work is done. */
    static String ok(String op, String payload) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                + payload + "</m:" + op + "ResponseMessage>";
    }

    static String err(String op, Fail f) {
        return "<m:" + op + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + Xml.esc(f.getMessage())
                + "</m:MessageText><m:ResponseCode>" + f.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:"
                + op + "ResponseMessage>";
    }

    static String wrap(String op, CharSequence messages) {
        return "<m:" + op + "Response><m:ResponseMessages>" + messages + "</m:ResponseMessages></m:" + op + "Response>";
    }

    interface Each {
        String run(Element e);
    }

    /** One response message per element, in request order. */
    String batch(String op, List<Element> els, Each f) {
        StringBuilder b = new StringBuilder();
        for (Element e : els) {
            try {
                Fail q = server.takeFailure(op);
                if (q != null) throw q;
                b.append(ok(op, f.run(e)));
            } catch (Fail x) {
                b.append(err(op, x));
            }
        }
        return wrap(op, b);
    }

    String single(String op, java.util.function.Supplier<String> f) {
        try {
            Fail q = server.takeFailure(op);
            if (q != null) throw q;
            return wrap(op, ok(op, f.get()));
        } catch (Fail x) {
            return wrap(op, err(op, x));
        }
    }

    // ---- ids, times, shapes

    static String fmt(Instant t) {
        return t.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Instant time(String s) {
        if (s == null) return null;
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (DateTimeParseException e) {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        }
    }

    static String now() {
        return fmt(Instant.now());
    }

    static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static String folderIdXml(String tag, Folder f) {
        return "<t:" + tag + " Id=\"" + Xml.esc(f.id) + "\" ChangeKey=\"" + Store.ck(f.ck) + "\"/>";
    }

    static String occId(Item m, int i) {
        return b64(("occ:" + m.id + ":" + i).getBytes(StandardCharsets.UTF_8));
    }

    static String idOnly(Item it, int occ) {
        return "<t:" + it.type + "><t:ItemId Id=\"" + Xml.esc(occ > 0 ? occId(it, occ) : it.id) + "\" ChangeKey=\""
                + Store.ck(it.ck) + "\"/></t:" + it.type + ">";
    }

    Folder folder(Element id, Ctx c) {
        if (id == null) throw new Fail("ErrorInvalidRequest", "The request is invalid: folder id missing.");
        if (id.getLocalName().equals("DistinguishedFolderId")) {
            String name = id.getAttribute("Id");
            ServerMailbox box = c.me;
            Element mb = Xml.kid(id, "Mailbox");
            if (mb != null) {
                box = store.box(Xml.text(mb, "EmailAddress"));
                if (box == null) throw new Fail("ErrorNonExistentMailbox", "No mailbox with such guid.");
            }
            if (name.equals("publicfoldersroot")) box = store.pub;
            Folder f = box.wellKnown.get(name);
            if (f == null) throw folderNotFound();
            return f;
        }
        Folder f = store.folders.get(id.getAttribute("Id"));
        if (f == null) throw folderNotFound();
        return f;
    }

    Folder folderIn(Element container, Ctx c) {
        List<Element> k = Xml.kids(container);
        return folder(k.isEmpty() ? null : k.get(0), c);
    }

    void need(Folder f, Ctx c, int right) {
        if ((store.rights(f, c.user) & right) == 0) throw denied();
    }

    /** An item, or an occurrence (occ = instance index) of a recurring master. */
    static final class Ref {
        Item it;
        int occ;
    }

    Ref ref(Element id) {
        Ref r = new Ref();
        if (id == null) throw notFound();
        switch (id.getLocalName()) {
            case "OccurrenceItemId":
                r.it = store.items.get(id.getAttribute("RecurringMasterId"));
                r.occ = Integer.parseInt(id.getAttribute("InstanceIndex"));
                break;
            default:
                String s = id.getAttribute("Id");
                String d = Store.decode(s);
                if (d.startsWith("occ:")) {
                    r.it = store.items.get(d.substring(4, d.lastIndexOf(':')));
                    r.occ = Integer.parseInt(d.substring(d.lastIndexOf(':') + 1));
                } else {
                    r.it = store.items.get(s);
                }
        }
        if (r.it == null) throw notFound();
        if (r.occ > 0 || id.getLocalName().equals("OccurrenceItemId")) checkOccurrence(r.it, r.occ);
        return r;
    }

    static void checkOccurrence(Item m, int i) {
        Element rec = Xml.kid(m.props, "Recurrence");
        if (rec == null || i < 1 || Recur.dates(rec, i, null).size() < i) {
            throw new Fail("ErrorCalendarOccurrenceIndexIsOutOfRecurrenceRange", "Occurrence index is out of recurrence range.");
        }
        if (m.deleted.contains(i)) {
            throw new Fail("ErrorCalendarOccurrenceIsDeletedFromRecurrence", "Occurrence with this index was previously deleted from the recurrence.");
        }
    }

    /** What a request asks to see of an item or folder. */
    static final class Shape {
        String base = "AllProperties";
        final Set<String> names = new HashSet<>();
        final Set<String> ext = new HashSet<>();
        boolean mime;
        String bodyType;

        boolean want(String n) {
            return names.contains(n) || !base.equals("IdOnly") && !EXCLUDED.contains(n);
        }

        boolean wantsExt(Element ep) {
            return ext.contains(extKey(Xml.kid(ep, "ExtendedFieldURI")));
        }
    }

    static final Set<String> EXCLUDED = Set.of("MimeContent", "UniqueBody", "NormalizedBody", "TextBody", "PermissionSet");

    static Shape shape(Element sh) {
        Shape s = new Shape();
        if (sh == null) return s;
        if (Xml.text(sh, "BaseShape") != null) s.base = Xml.text(sh, "BaseShape");
        s.mime = "true".equals(Xml.text(sh, "IncludeMimeContent"));
        s.bodyType = Xml.text(sh, "BodyType");
        for (Element u : Xml.kids(Xml.kid(sh, "AdditionalProperties"))) {
            if (u.getLocalName().equals("ExtendedFieldURI")) s.ext.add(extKey(u));
            else s.names.add(fieldName(u));
        }
        if (s.names.contains("MimeContent")) s.mime = true;
        return s;
    }

    /** The element name a FieldURI / IndexedFieldURI points at. */
    static String fieldName(Element uri) {
        String[] p = uri.getAttribute("FieldURI").split(":");
        if (uri.getLocalName().equals("IndexedFieldURI")) return p[1].endsWith("s") ? p[1] + "es" : p[1] + "s";
        return p[p.length - 1];
    }

    static String num(String s) {
        if (s == null) return null;
        return String.valueOf(s.toLowerCase().startsWith("0x") ? Long.parseLong(s.substring(2), 16) : Long.parseLong(s));
    }

    /** Identity of an extended property (set, tag, name, id), whatever spelling the client used. */
    static String extKey(Element u) {
        if (u == null) return "";
        String set = Xml.attr(u, "DistinguishedPropertySetId");
        if (set == null) set = Xml.attr(u, "PropertySetId");
        return (set == null ? "" : set.toLowerCase()) + "|" + num(Xml.attr(u, "PropertyTag")) + "|"
                + Xml.attr(u, "PropertyName") + "|" + num(Xml.attr(u, "PropertyId"));
    }

    // ---- folders

    void writeFolder(StringBuilder b, Folder f, Shape s, Ctx c) {
        b.append("<t:").append(f.type).append('>').append(folderIdXml("FolderId", f));
        Folder parent = store.folders.get(f.parentId);
        if (parent != null && s.want("ParentFolderId")) b.append(folderIdXml("ParentFolderId", parent));
        for (Element k : Xml.kids(f.props)) {
            if (s.want(k.getLocalName())) Xml.write(k, b);
        }
        if (s.want("TotalCount")) b.append(Xml.el("TotalCount", store.itemsIn(f).stream().filter(i -> !i.associated).count()));
        if (s.want("ChildFolderCount")) b.append(Xml.el("ChildFolderCount", store.children(f).size()));
        if (s.want("EffectiveRights")) {
            int r = store.rights(f, c.user);
            b.append("<t:EffectiveRights>").append(Xml.el("CreateAssociated", (r & Store.OWNER) != 0))
                    .append(Xml.el("CreateContents", (r & Store.CREATE) != 0))
                    .append(Xml.el("CreateHierarchy", (r & Store.SUBFOLDERS) != 0))
                    .append(Xml.el("Delete", (r & Store.DELETE) != 0)).append(Xml.el("Modify", (r & Store.EDIT) != 0))
                    .append(Xml.el("Read", (r & Store.READ) != 0))
                    .append(Xml.el("ViewPrivateItems", r == Store.ALL)).append("</t:EffectiveRights>");
        }
        if (s.want("UnreadCount") && f.type.equals("Folder")) {
            b.append(Xml.el("UnreadCount", store.itemsIn(f).stream().filter(i -> "false".equals(i.text("IsRead"))).count()));
        }
        b.append("</t:").append(f.type).append('>');
    }

    String getFolder(Element req, Ctx c) {
        Shape s = shape(Xml.kid(req, "FolderShape"));
        return batch("GetFolder", Xml.kids(Xml.kid(req, "FolderIds")), id -> {
            Folder f = folder(id, c);
            need(f, c, Store.VISIBLE | Store.READ);
            StringBuilder b = new StringBuilder("<m:Folders>");
            writeFolder(b, f, s, c);
            return b.append("</m:Folders>").toString();
        });
    }

    String findFolder(Element req, Ctx c) {
        Shape s = shape(Xml.kid(req, "FolderShape"));
        boolean deep = "Deep".equals(req.getAttribute("Traversal"));
        Element view = Xml.kid(req, "IndexedPageFolderView");
        Element restriction = first(Xml.kid(req, "Restriction"));
        return batch("FindFolder", Xml.kids(Xml.kid(req, "ParentFolderIds")), id -> {
            Folder f = folder(id, c);
            need(f, c, Store.VISIBLE | Store.READ);
            List<Folder> all = new ArrayList<>();
            collect(f, deep, all);
            all.removeIf(x -> (store.rights(x, c.user) & (Store.VISIBLE | Store.READ)) == 0
                    || restriction != null && !matches(restriction, x.props, null));
            StringBuilder b = new StringBuilder();
            int[] page = page(view, all.size());
            for (int i = page[0]; i < page[1]; i++) writeFolder(b, all.get(i), s, c);
            return "<m:RootFolder IndexedPagingOffset=\"" + page[1] + "\" TotalItemsInView=\"" + all.size()
                    + "\" IncludesLastItemInRange=\"" + (page[1] >= all.size()) + "\"><t:Folders>" + b + "</t:Folders></m:RootFolder>";
        });
    }

    void collect(Folder f, boolean deep, List<Folder> out) {
        for (Folder k : store.children(f)) {
            out.add(k);
            if (deep) collect(k, true, out);
        }
    }

    /** {from, to} of an indexed page view over n entries. */
    static int[] page(Element view, int n) {
        if (view == null) return new int[]{0, n};
        int max = view.hasAttribute("MaxEntriesReturned") ? Integer.parseInt(view.getAttribute("MaxEntriesReturned")) : n;
        int off = view.hasAttribute("Offset") ? Integer.parseInt(view.getAttribute("Offset")) : 0;
        int from = "End".equals(view.getAttribute("BasePoint")) ? Math.max(0, n - off - max) : Math.min(off, n);
        return new int[]{from, Math.min(n, from + max)};
    }

    static Element first(Element e) {
        List<Element> k = Xml.kids(e);
        return k.isEmpty() ? null : k.get(0);
    }

    String syncFolderHierarchy(Element req, Ctx c) {
        return single("SyncFolderHierarchy", () -> {
            Shape s = shape(Xml.kid(req, "FolderShape"));
            Element sid = Xml.kid(req, "SyncFolderId");
            Folder root = sid == null ? c.me.wellKnown.get("msgfolderroot") : folderIn(sid, c);
            need(root, c, Store.VISIBLE | Store.READ);
            int since = state(Xml.text(req, "SyncState"), "H", root.id);
            Map<String, String[]> changes = new LinkedHashMap<>();
            for (Store.Change ch : root.box.hier) {
                if (ch.seq <= since) continue;
                String[] prev = changes.get(ch.id);
                changes.put(ch.id, new String[]{prev == null ? ch.kind : prev[0], ch.kind});
            }
            StringBuilder b = new StringBuilder();
            for (Map.Entry<String, String[]> e : changes.entrySet()) {
                Folder f = store.folders.get(e.getKey());
                boolean now = f != null && f != root && store.under(f, root) && (store.rights(f, c.user) & Store.VISIBLE) != 0;
                boolean before = !e.getValue()[0].equals("C");
                if (now) {
                    String tag = before ? "Update" : "Create";
                    b.append("<t:").append(tag).append('>');
                    writeFolder(b, f, s, c);
                    b.append("</t:").append(tag).append('>');
                } else if (before) {
                    b.append("<t:Delete><t:FolderId Id=\"").append(Xml.esc(e.getKey())).append("\"/></t:Delete>");
                }
            }
            return "<m:SyncState>" + newState("H", root.id, store.seq()) + "</m:SyncState>"
                    + "<m:IncludesLastFolderInRange>true</m:IncludesLastFolderInRange><m:Changes>" + b + "</m:Changes>";
        });
    }

    static String newState(String kind, String id, int seq) {
        return b64((kind + ":" + id + ":" + seq).getBytes(StandardCharsets.UTF_8));
    }

    static int state(String s, String kind, String id) {
        if (s == null || s.isEmpty()) return 0;
        String d = Store.decode(s);
        String[] p = d.split(":");
        if (p.length != 3 || !p[0].equals(kind) || !p[1].equals(id)) {
            throw new Fail("ErrorInvalidSyncStateData", "Synchronization state data is corrupt or otherwise invalid.");
        }
        return Integer.parseInt(p[2]);
    }

    String createFolder(Element req, Ctx c) {
        Folder parent;
        try {
            parent = folderIn(Xml.kid(req, "ParentFolderId"), c);
        } catch (Fail f) {
            return wrap("CreateFolder", err("CreateFolder", f));
        }
        return batch("CreateFolder", Xml.kids(Xml.kid(req, "Folders")), el -> {
            need(parent, c, Store.SUBFOLDERS);
            Element props = Xml.copy(el);
            searchIds(props, c);
            Folder f = newFolder(parent, el.getLocalName(), props);
            return "<m:Folders><t:" + f.type + ">" + folderIdXml("FolderId", f) + "</t:" + f.type + "></m:Folders>";
        });
    }

    Folder newFolder(Folder parent, String type, Element props) {
        for (String n : DYNAMIC) Xml.remove(props, n);
        String name = Xml.text(props, "DisplayName");
        checkName(parent, name, null);
        store.defaultPermissions(props, type, parent.box.isPublic);
        return store.addFolder(parent.box, parent, type, props, null);
    }

    void checkName(Folder parent, String name, Folder self) {
        for (Folder k : store.children(parent)) {
            if (k != self && name != null && name.equalsIgnoreCase(k.name())) {
                throw new Fail("ErrorFolderExists", "A folder with the specified name already exists.");
            }
        }
    }

    String updateFolder(Element req, Ctx c) {
        return batch("UpdateFolder", Xml.kids(Xml.kid(req, "FolderChanges")), ch -> {
            Folder f = folder(first(ch), c);
            need(f, c, Store.OWNER);
            for (Element u : Xml.kids(Xml.kid(ch, "Updates"))) {
                List<Element> k = Xml.kids(u);
                if (u.getLocalName().equals("SetFolderField")) {
                    Element val = first(k.get(1));
                    if (val.getLocalName().equals("DisplayName")) checkName(store.folders.get(f.parentId), val.getTextContent(), f);
                    Xml.put(f.props, val, true);
                } else if (u.getLocalName().equals("DeleteFolderField")) {
                    Xml.remove(f.props, fieldName(k.get(0)));
                }
            }
            searchIds(f.props, c);
            store.changed(f);
            return "<m:Folders><t:" + f.type + ">" + folderIdXml("FolderId", f) + "</t:" + f.type + "></m:Folders>";
        });
    }

    /** Stores a search folder's base folders as plain folder ids, as a server answers them. */
    void searchIds(Element props, Ctx c) {
        Element base = Xml.kid(Xml.kid(props, "SearchParameters"), "BaseFolderIds");
        for (Element id : Xml.kids(base)) {
            Folder f = folder(id, c);
            base.replaceChild(base.getOwnerDocument().importNode(Xml.fragment(folderIdXml("FolderId", f)).get(0), true), id);
        }
    }

    String moveFolder(Element req, Ctx c) {
        Folder to;
        try {
            to = folderIn(Xml.kid(req, "ToFolderId"), c);
        } catch (Fail f) {
            return wrap("MoveFolder", err("MoveFolder", f));
        }
        return batch("MoveFolder", Xml.kids(Xml.kid(req, "FolderIds")), id -> {
            Folder f = folder(id, c);
            need(f, c, Store.OWNER);
            need(to, c, Store.SUBFOLDERS);
            if (f.distinguished != null) throw new Fail("ErrorMoveDistinguishedFolder", "Cannot move distinguished folder.");
            if (store.under(to, f) || to.box != f.box) {
                throw new Fail("ErrorMoveCopyFailed", "The move or copy operation failed.");
            }
            checkName(to, f.name(), f);
            store.moveFolder(f, to);
            return "<m:Folders><t:" + f.type + ">" + folderIdXml("FolderId", f) + "</t:" + f.type + "></m:Folders>";
        });
    }

    String emptyFolder(Element req, Ctx c) {
        boolean subs = "true".equals(req.getAttribute("DeleteSubFolders"));
        boolean toTrash = "MoveToDeletedItems".equals(req.getAttribute("DeleteType"));
        return batch("EmptyFolder", Xml.kids(Xml.kid(req, "FolderIds")), id -> {
            Folder f = folder(id, c);
            need(f, c, Store.DELETE);
            Folder trash = f.box.wellKnown.get("deleteditems");
            for (Item it : store.itemsIn(f)) {
                if (it.associated) continue;
                if (toTrash && trash != null && f != trash) store.move(it, trash);
                else store.delete(it);
            }
            if (subs) for (Folder k : store.children(f)) store.deleteFolder(k);
            return "";
        });
    }

    // ---- items: reading

    /** The properties of an occurrence: the master's, moved to the occurrence's time, with its exception's changes. */
    Element view(Item m, int i) {
        Element v = Xml.copy(m.props);
        for (String n : new String[]{"Recurrence", "FirstOccurrence", "LastOccurrence", "ModifiedOccurrences", "DeletedOccurrences"}) {
            Xml.remove(v, n);
        }
        Instant[] t = occTimes(m, i, null);
        Xml.set(v, "Start", fmt(t[0]));
        Xml.set(v, "End", fmt(t[1]));
        Element ex = m.exceptions.get(i);
        if (ex != null) for (Element k : Xml.kids(ex)) Xml.put(v, k, !k.getLocalName().equals("ExtendedProperty"));
        Xml.set(v, "CalendarItemType", ex != null ? "Exception" : "Occurrence");
        Xml.set(v, "OriginalStart", fmt(t[0]));
        return v;
    }

    static ZoneId zoneOf(Item m) {
        ZoneId z = TimeZones.zone(Xml.attr(Xml.kid(m.props, "StartTimeZone"), "Id"));
        if (z == null) z = TimeZones.zone(m.zone);
        return z == null ? ZoneOffset.UTC : z;
    }

    /** Original start and end of occurrence i (date d when known). */
    static Instant[] occTimes(Item m, int i, LocalDate d) {
        Instant s = time(m.text("Start"));
        Instant e = time(m.text("End"));
        ZoneId z = zoneOf(m);
        if (d == null) d = Recur.dates(Xml.kid(m.props, "Recurrence"), i, null).get(i - 1);
        LocalTime t = s.atZone(z).toLocalTime();
        Instant os = ZonedDateTime.of(d, t, z).toInstant();
        return new Instant[]{os, os.plus(Duration.between(s, e))};
    }

    /** Actual start and end of occurrence i: the exception's when it moved. */
    Instant[] actual(Item m, int i, LocalDate d) {
        Instant[] t = occTimes(m, i, d);
        Element ex = m.exceptions.get(i);
        if (ex != null && Xml.text(ex, "Start") != null) t[0] = time(Xml.text(ex, "Start"));
        if (ex != null && Xml.text(ex, "End") != null) t[1] = time(Xml.text(ex, "End"));
        return t;
    }

    byte[] mimeOf(Item it) {
        return it.mime != null ? it.mime : Mail.mime(this, it);
    }

    void writeItem(StringBuilder b, Item it, int occ, Shape s) {
        Element p = occ > 0 ? view(it, occ) : it.props;
        b.append("<t:").append(it.type).append('>');
        b.append("<t:ItemId Id=\"").append(Xml.esc(occ > 0 ? occId(it, occ) : it.id)).append("\" ChangeKey=\"")
                .append(Store.ck(it.ck)).append("\"/>");
        if (s.want("ParentFolderId") && it.folder != null) b.append(folderIdXml("ParentFolderId", it.folder));
        if (s.mime) b.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(b64(mimeOf(it))).append("</t:MimeContent>");
        for (Element k : Xml.kids(p)) {
            String n = k.getLocalName();
            if (n.equals("ExtendedProperty") ? !s.wantsExt(k) : !s.want(n)) continue;
            if (n.equals("Body") && s.bodyType != null && !s.bodyType.equals("Best")
                    && !s.bodyType.equalsIgnoreCase(k.getAttribute("BodyType"))) {
                String text = k.getTextContent();
                // Body type conversion here only deletes anything between angle brackets for Text,
                // leaving entities such as &amp; as written, or wraps the escaped text in html and
                // body tags for HTML. Exchange performs a real conversion of the content.
                text = s.bodyType.equals("Text") ? text.replaceAll("(?s)<[^>]*>", "").trim()
                        : "<html><body>" + Xml.esc(text) + "</body></html>";
                b.append("<t:Body BodyType=\"").append(s.bodyType).append("\">").append(Xml.esc(text)).append("</t:Body>");
            } else {
                Xml.write(k, b);
            }
        }
        // a server always answers a body, empty when the item has none
        if (s.want("Body") && Xml.kid(p, "Body") == null) b.append("<t:Body BodyType=\"Text\"/>");
        if (s.want("HasAttachments")) b.append(Xml.el("HasAttachments", it.atts.stream().anyMatch(a -> !a.inline)));
        if (s.want("Attachments") && !it.atts.isEmpty()) {
            b.append("<t:Attachments>");
            for (Att a : it.atts) writeAtt(b, a, false, false);
            b.append("</t:Attachments>");
        }
        if (s.want("LastModifiedTime")) b.append(Xml.el("LastModifiedTime", fmt(it.modified)));
        // Size here is the length of the stored property XML plus the attachment bytes. This
        // differs from the store size Exchange reports for the same item.
        if (s.want("Size")) b.append(Xml.el("Size", Xml.toString(it.props).length() + it.atts.stream().mapToInt(a -> a.content == null ? 0 : a.content.length).sum()));
        if (it.type.equals("CalendarItem") && occ == 0) writeRecurrenceInfo(b, it, s);
        b.append("</t:").append(it.type).append('>');
    }

    void writeRecurrenceInfo(StringBuilder b, Item m, Shape s) {
        Element rec = Xml.kid(m.props, "Recurrence");
        if (s.want("CalendarItemType")) b.append(Xml.el("CalendarItemType", rec == null ? "Single" : "RecurringMaster"));
        if (rec == null) return;
        List<LocalDate> dates = Recur.bounded(rec) ? Recur.dates(rec, 5000, null) : Recur.dates(rec, m.deleted.size() + 1, null);
        int first = 0;
        int last = 0;
        for (int i = 1; i <= dates.size(); i++) {
            if (m.deleted.contains(i)) continue;
            if (first == 0) first = i;
            last = i;
        }
        if (first > 0 && s.want("FirstOccurrence")) occInfo(b, "FirstOccurrence", m, first, dates.get(first - 1));
        if (last > 0 && Recur.bounded(rec) && s.want("LastOccurrence")) occInfo(b, "LastOccurrence", m, last, dates.get(last - 1));
        if (!m.exceptions.isEmpty() && s.want("ModifiedOccurrences")) {
            b.append("<t:ModifiedOccurrences>");
            for (int i : m.exceptions.keySet()) occInfo(b, "Occurrence", m, i, null);
            b.append("</t:ModifiedOccurrences>");
        }
        if (!m.deleted.isEmpty() && s.want("DeletedOccurrences")) {
            b.append("<t:DeletedOccurrences>");
            for (int i : m.deleted) {
                b.append("<t:DeletedOccurrence>").append(Xml.el("Start", fmt(occTimes(m, i, null)[0]))).append("</t:DeletedOccurrence>");
            }
            b.append("</t:DeletedOccurrences>");
        }
    }

    void occInfo(StringBuilder b, String tag, Item m, int i, LocalDate d) {
        Instant[] t = actual(m, i, d);
        b.append("<t:").append(tag).append("><t:ItemId Id=\"").append(Xml.esc(occId(m, i))).append("\" ChangeKey=\"")
                .append(Store.ck(m.ck)).append("\"/>").append(Xml.el("Start", fmt(t[0]))).append(Xml.el("End", fmt(t[1])))
                .append(Xml.el("OriginalStart", fmt(occTimes(m, i, d)[0]))).append("</t:").append(tag).append('>');
    }

    void writeAtt(StringBuilder b, Att a, boolean content, boolean mime) {
        String tag = a.item != null ? "ItemAttachment" : "FileAttachment";
        b.append("<t:").append(tag).append("><t:AttachmentId Id=\"").append(Xml.esc(a.id)).append("\"/>")
                .append(Xml.el("Name", a.name)).append(Xml.el("ContentType", a.type)).append(Xml.el("ContentId", a.contentId))
                .append(Xml.el("ContentLocation", a.location))
                .append(Xml.el("Size", a.content != null ? a.content.length : a.item != null ? mimeOf(a.item).length : 0))
                .append(Xml.el("LastModifiedTime", fmt(a.parent.modified))).append(Xml.el("IsInline", a.inline));
        if (a.item == null) b.append(Xml.el("IsContactPhoto", a.photo));
        if (content && a.item == null) b.append("<t:Content>").append(b64(a.content == null ? new byte[0] : a.content)).append("</t:Content>");
        if (content && a.item != null) {
            Shape s = new Shape();
            s.mime = mime;
            StringBuilder ib = new StringBuilder();
            writeItem(ib, a.item, 0, s);
            // an embedded item has no id of its own
            b.append(ib.toString().replaceFirst("<t:ItemId [^>]*/>", ""));
        }
        b.append("</t:").append(tag).append('>');
    }

    String getItem(Element req, Ctx c) {
        Shape s = shape(Xml.kid(req, "ItemShape"));
        return batch("GetItem", Xml.kids(Xml.kid(req, "ItemIds")), id -> {
            Ref r = ref(id);
            need(r.it.folder, c, Store.READ);
            StringBuilder b = new StringBuilder("<m:Items>");
            writeItem(b, r.it, r.occ, s);
            return b.append("</m:Items>").toString();
        });
    }

    String findItem(Element req, Ctx c) {
        Shape s = shape(Xml.kid(req, "ItemShape"));
        String traversal = req.getAttribute("Traversal");
        Element view = Xml.kid(req, "IndexedPageItemView");
        Element cal = Xml.kid(req, "CalendarView");
        Element restriction = first(Xml.kid(req, "Restriction"));
        String query = Xml.text(req, "QueryString");
        Element sort = Xml.kid(req, "SortOrder");
        return batch("FindItem", Xml.kids(Xml.kid(req, "ParentFolderIds")), id -> {
            Folder f = folder(id, c);
            need(f, c, cal != null ? Store.TIME : Store.READ);
            List<Object[]> hits = new ArrayList<>();
            if (cal != null) {
                calendarView(f, time(cal.getAttribute("StartDate")), time(cal.getAttribute("EndDate")), hits);
            } else {
                for (Item it : itemsFor(f, "Associated".equals(traversal), "Deep".equals(traversal))) {
                    if (restriction != null && !matches(restriction, it.props, it)) continue;
                    if (query != null && !Mail.query(query, it)) continue;
                    hits.add(new Object[]{it, 0});
                }
                sort(hits, sort);
            }
            int[] page = cal != null ? new int[]{0, Math.min(hits.size(), cal.hasAttribute("MaxEntriesReturned")
                    ? Integer.parseInt(cal.getAttribute("MaxEntriesReturned")) : hits.size())} : page(view, hits.size());
            StringBuilder b = new StringBuilder();
            for (int i = page[0]; i < page[1]; i++) writeItem(b, (Item) hits.get(i)[0], (Integer) hits.get(i)[1], s);
            return "<m:RootFolder" + (cal == null ? " IndexedPagingOffset=\"" + page[1] + "\"" : "") + " TotalItemsInView=\""
                    + hits.size() + "\" IncludesLastItemInRange=\"" + (page[1] >= hits.size()) + "\"><t:Items>" + b + "</t:Items></m:RootFolder>";
        });
    }

    /** Items of a folder (a search folder's: those its search parameters find). */
    List<Item> itemsFor(Folder f, boolean associated, boolean deep) {
        Element sp = Xml.kid(f.props, "SearchParameters");
        List<Item> r = new ArrayList<>();
        if (sp != null) {
            Element restriction = first(Xml.kid(sp, "Restriction"));
            boolean d = "Deep".equals(sp.getAttribute("Traversal"));
            Ctx owner = new Ctx();
            owner.me = f.box;
            owner.user = f.box.email();
            for (Element base : Xml.kids(Xml.kid(sp, "BaseFolderIds"))) {
                for (Item it : itemsFor(folder(base, owner), false, d)) {
                    if (restriction == null || matches(restriction, it.props, it)) r.add(it);
                }
            }
            return r;
        }
        for (Item it : store.itemsIn(f)) if (it.associated == associated) r.add(it);
        if (deep) for (Folder k : store.children(f)) if (Xml.kid(k.props, "SearchParameters") == null) r.addAll(itemsFor(k, associated, true));
        return r;
    }

    void calendarView(Folder f, Instant from, Instant to, List<Object[]> hits) {
        for (Item it : store.itemsIn(f)) {
            if (it.associated || it.text("Start") == null) continue;
            Element rec = Xml.kid(it.props, "Recurrence");
            if (rec == null) {
                if (time(it.text("Start")).isBefore(to) && time(it.text("End")).isAfter(from)) hits.add(new Object[]{it, 0});
                continue;
            }
            List<LocalDate> dates = Recur.dates(rec, Integer.MAX_VALUE, to.atZone(zoneOf(it)).toLocalDate().plusDays(1));
            for (int i = 1; i <= dates.size(); i++) {
                if (it.deleted.contains(i)) continue;
                Instant[] t = actual(it, i, dates.get(i - 1));
                if (t[0].isBefore(to) && t[1].isAfter(from)) hits.add(new Object[]{it, i});
            }
        }
        hits.sort(Comparator.comparing(h -> startOf((Item) h[0], (Integer) h[1])));
    }

    Instant startOf(Item it, int occ) {
        return occ == 0 ? time(it.text("Start")) : actual(it, occ, null)[0];
    }

    void sort(List<Object[]> hits, Element sort) {
        Element order = first(sort);
        // Only the first FieldOrder of a SortOrder is used here, whereas EWS sorts by each
        // FieldOrder in turn. Ties then fall back to Store.num of the item id.
        String field = order == null ? "DateTimeReceived" : fieldName(first(order));
        boolean desc = order == null || "Descending".equals(order.getAttribute("Order"));
        Comparator<Object[]> cmp = (a, b) -> compare(((Item) a[0]).text(field), ((Item) b[0]).text(field));
        cmp = cmp.thenComparing(h -> Store.num(((Item) h[0]).id));
        hits.sort(desc ? cmp.reversed() : cmp);
    }

    // ---- restrictions

    static int compare(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        try {
            return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
        } catch (NumberFormatException e) {
            // not numbers
        }
        try {
            return time(a).compareTo(time(b));
        } catch (RuntimeException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    /** The value a property path has on props (text; an indexed entry; an extended property's value). */
    static String value(Element path, Element props) {
        switch (path.getLocalName()) {
            case "ExtendedFieldURI":
                String key = extKey(path);
                for (Element ep : Xml.kids(props, "ExtendedProperty")) {
                    if (extKey(Xml.kid(ep, "ExtendedFieldURI")).equals(key)) {
                        String v = Xml.text(ep, "Value");
                        return v != null ? v : Xml.kid(ep, "Values").getTextContent().trim();
                    }
                }
                return null;
            case "IndexedFieldURI":
                for (Element en : Xml.kids(Xml.kid(props, fieldName(path)))) {
                    if (en.getAttribute("Key").equals(path.getAttribute("FieldIndex"))) return en.getTextContent().trim();
                }
                return null;
            default:
                Element k = Xml.kid(props, fieldName(path));
                if (k == null) return null;
                Element addr = Xml.find(k, "EmailAddress");
                return addr != null ? addr.getTextContent().trim() : k.getTextContent().trim();
        }
    }

    boolean matches(Element r, Element props, Item it) {
        List<Element> k = Xml.kids(r);
        // Only And, Or and IsEqualTo are evaluated in this stub. Any other restriction, such as
        // Not, Exists, Contains or IsGreaterThan, matches nothing, whereas EWS evaluates them all.
        // This holds for FindFolder and search folders too.
        switch (r.getLocalName()) {
            case "And":
                for (Element x : k) if (!matches(x, props, it)) return false;
                return true;
            case "Or":
                for (Element x : k) if (matches(x, props, it)) return true;
                return false;
            case "IsEqualTo": {
                String v = value(k.get(0), props);
                String c = Xml.kid(k.get(1), "Constant").getAttribute("Value");
                return v != null && (v.equalsIgnoreCase(c) || compare(v, c) == 0);
            }
            default:
                return false;
        }
    }

    // ---- sync

    String syncFolderItems(Element req, Ctx c) {
        return single("SyncFolderItems", () -> {
            Shape s = shape(Xml.kid(req, "ItemShape"));
            Folder f = folderIn(Xml.kid(req, "SyncFolderId"), c);
            need(f, c, Store.READ);
            int since = state(Xml.text(req, "SyncState"), "I", f.id);
            // A missing MaxChangesReturned falls back to 512 and no range is checked, whereas EWS
            // requires the element and accepts only values from 1 to 512.
            int max = Xml.text(req, "MaxChangesReturned") == null ? 512 : Integer.parseInt(Xml.text(req, "MaxChangesReturned"));
            Set<String> ignore = new HashSet<>();
            for (Element i : Xml.kids(Xml.kid(req, "Ignore"))) ignore.add(i.getAttribute("Id"));
            // per item: first kind, last kind seen, whether only read-flag changes, last seq
            Map<String, Object[]> changes = new LinkedHashMap<>();
            for (Store.Change ch : f.log) {
                if (ch.seq <= since || ignore.contains(ch.id)) continue;
                Object[] prev = changes.remove(ch.id);
                boolean onlyRead = (prev == null || (Boolean) prev[1]) && ch.kind.equals("R");
                changes.put(ch.id, new Object[]{prev == null ? ch.kind : prev[0], onlyRead, ch.seq});
            }
            StringBuilder b = new StringBuilder();
            int n = 0;
            int last = store.seq();
            boolean all = true;
            for (Map.Entry<String, Object[]> e : changes.entrySet()) {
                Item it = store.items.get(e.getKey());
                boolean now = it != null && it.folder == f;
                boolean before = !e.getValue()[0].equals("C");
                if (!now && !before) continue;
                if (n == max) {
                    all = false;
                    break;
                }
                n++;
                last = (Integer) e.getValue()[2];
                if (!now) {
                    b.append("<t:Delete><t:ItemId Id=\"").append(Xml.esc(e.getKey())).append("\"/></t:Delete>");
                } else if (before && (Boolean) e.getValue()[1]) {
                    b.append("<t:ReadFlagChange><t:ItemId Id=\"").append(Xml.esc(it.id)).append("\" ChangeKey=\"")
                            .append(Store.ck(it.ck)).append("\"/>").append(Xml.el("IsRead", "true".equals(it.text("IsRead"))))
                            .append("</t:ReadFlagChange>");
                } else {
                    String tag = before ? "Update" : "Create";
                    b.append("<t:").append(tag).append('>');
                    writeItem(b, it, 0, s);
                    b.append("</t:").append(tag).append('>');
                }
            }
            if (all) last = store.seq();
            return "<m:SyncState>" + newState("I", f.id, last) + "</m:SyncState><m:IncludesLastItemInRange>" + all
                    + "</m:IncludesLastItemInRange><m:Changes>" + b + "</m:Changes>";
        });
    }

    // ---- items: writing

    String createItem(Element req, Ctx c) {
        String disp = Xml.attr(req, "MessageDisposition");
        String invitations = Xml.attr(req, "SendMeetingInvitations");
        Folder saved;
        try {
            saved = Xml.kid(req, "SavedItemFolderId") == null ? null : folderIn(Xml.kid(req, "SavedItemFolderId"), c);
        } catch (Fail f) {
            return wrap("CreateItem", err("CreateItem", f));
        }
        return batch("CreateItem", Xml.kids(Xml.kid(req, "Items")), el -> {
            switch (el.getLocalName()) {
                case "ReplyToItem":
                case "ForwardItem":
                    return Mail.reply(this, el, disp, saved, c);
                case "AcceptItem":
                case "TentativelyAcceptItem":
                case "DeclineItem":
                    return Mail.respond(this, el, disp, saved, c);
                default:
                    return createPlain(el, disp, invitations, saved, c);
            }
        });
    }

    String createPlain(Element el, String disp, String invitations, Folder saved, Ctx c) {
        String type = el.getLocalName();
        Element p = Xml.copy(el);
        byte[] mime = takeMime(p);
        List<Element> attEls = Xml.kids(Xml.kid(p, "Attachments"));
        for (String n : DYNAMIC) Xml.remove(p, n);
        if (MESSAGES.contains(type) && disp != null && disp.startsWith("Send")) {
            Folder save = disp.equals("SendAndSaveCopy") ? (saved != null ? saved : c.me.wellKnown.get("sentitems")) : null;
            if (save != null) need(save, c, Store.CREATE);
            List<Att> atts = new ArrayList<>();
            for (Element a : attEls) atts.add(att(a));
            Mail.send(this, c, type, p, mime, atts, save);
            return "<m:Items/>";
        }
        Folder f = saved != null ? saved : c.me.wellKnown.get(defaultFolder(type, p));
        need(f, c, Store.CREATE);
        if (MESSAGES.contains(type) && "drafts".equals(f.distinguished)) {
            Xml.set(p, "IsDraft", "true");
            if (Xml.kid(p, "IsRead") == null) Xml.set(p, "IsRead", "true");
        }
        Item it = create(f, type, p, mime, false, c);
        for (Element a : attEls) store.addAtt(it, att(a));
        if (type.equals("CalendarItem") && invitations != null && invitations.startsWith("SendToAll")) Mail.invite(this, c, it, "NewMeetingRequest");
        return "<m:Items>" + idOnly(it, 0) + "</m:Items>";
    }

    static String defaultFolder(String type, Element p) {
        switch (type) {
            case "CalendarItem": return "calendar";
            case "Contact":
            case "DistributionList": return "contacts";
            case "Task": return "tasks";
            default: return "IPM.StickyNote".equals(Xml.text(p, "ItemClass")) ? "notes" : "drafts";
        }
    }

    static byte[] takeMime(Element p) {
        Element m = Xml.kid(p, "MimeContent");
        if (m == null) return null;
        p.removeChild(m);
        return Base64.getMimeDecoder().decode(m.getTextContent().trim());
    }

    static final Map<String, String> CLASSES = Map.of("Message", "IPM.Note", "CalendarItem", "IPM.Appointment",
            "Contact", "IPM.Contact", "Task", "IPM.Task", "PostItem", "IPM.Post", "DistributionList", "IPM.DistList",
            "MeetingRequest", "IPM.Schedule.Meeting.Request", "MeetingCancellation", "IPM.Schedule.Meeting.Canceled",
            "MeetingResponse", "IPM.Schedule.Meeting.Resp.Pos");

    static void def(Element p, String name, Object value) {
        if (Xml.kid(p, name) == null && value != null) Xml.set(p, name, String.valueOf(value));
    }

    static String mailboxXml(String name, String email) {
        return "<t:Mailbox>" + Xml.el("Name", name == null ? email : name) + Xml.el("EmailAddress", email)
                + "<t:RoutingType>SMTP</t:RoutingType><t:MailboxType>Mailbox</t:MailboxType></t:Mailbox>";
    }

    /** Creates an item with the properties a server fills in (class, times, ids; those MIME content carries). */
    Item create(Folder f, String type, Element p, byte[] mime, boolean associated, Ctx c) {
        List<Mime> mimeAtts = mime == null ? List.of() : fromMime(p, mime, false);
        String now = now();
        def(p, "ItemClass", CLASSES.getOrDefault(type, "IPM.Note"));
        def(p, "DateTimeCreated", now);
        def(p, "DateTimeReceived", now);
        def(p, "Sensitivity", "Normal");
        def(p, "Importance", "Normal");
        if (MESSAGES.contains(type) || type.equals("PostItem")) {
            def(p, "IsRead", "false");
            def(p, "DateTimeSent", now);
            def(p, "InternetMessageId", "<" + UUID.randomUUID() + "@stand-in.local>");
            if (Xml.kid(p, "ConversationId") == null) {
                Xml.put(p, Xml.fragment("<t:ConversationId Id=\"" + store.newId("conversation") + "\"/>").get(0), false);
            }
            // ConversationIndex here is the Base64 of a random UUID string, unlike the structured
            // header of a timestamp and GUID that Exchange builds.
            def(p, "ConversationIndex", b64(UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII)));
        }
        if (type.equals("CalendarItem") || type.equals("MeetingRequest")) {
            def(p, "UID", UUID.randomUUID().toString().replace("-", "").toUpperCase());
            def(p, "IsAllDayEvent", "false");
            def(p, "LegacyFreeBusyStatus", "Busy");
            if (Xml.kid(p, "Organizer") == null) {
                ServerMailbox ob = f.box.isPublic && c != null ? c.me : f.box;
                Xml.put(p, Xml.fragment("<t:Organizer>" + mailboxXml(ob.displayName(), ob.email()) + "</t:Organizer>").get(0), false);
            }
            boolean meeting = Xml.kid(p, "RequiredAttendees") != null || Xml.kid(p, "OptionalAttendees") != null
                    || Xml.kid(p, "Resources") != null;
            def(p, "IsMeeting", meeting);
            Element oe = Xml.find(Xml.kid(p, "Organizer"), "EmailAddress");
            String org = oe == null ? null : oe.getTextContent().trim();
            def(p, "MyResponseType", org != null && (f.box.owns(org) || c != null && c.me.owns(org)) ? "Organizer" : "NoResponseReceived");
        }
        if (type.equals("Contact")) {
            String dn = ((Xml.text(p, "GivenName") == null ? "" : Xml.text(p, "GivenName")) + " "
                    + (Xml.text(p, "Surname") == null ? "" : Xml.text(p, "Surname"))).trim();
            def(p, "DisplayName", dn.isEmpty() ? null : dn);
            def(p, "FileAs", Xml.text(p, "DisplayName"));
        }
        if (type.equals("Task")) {
            def(p, "Status", "NotStarted");
            def(p, "IsComplete", "Completed".equals(Xml.text(p, "Status")));
            def(p, "PercentComplete", "0");
        }
        Item it = store.addItem(f, type, p, associated);
        it.mime = mime;
        it.zone = c == null ? null : c.tz;
        for (Mime m : mimeAtts) {
            Att a = new Att();
            a.name = m.fileName() == null ? "attachment" : m.fileName();
            a.type = m.type();
            String cid = m.header("content-id");
            a.contentId = cid == null ? null : cid.replaceAll("[<>]", "");
            a.inline = cid != null && String.valueOf(m.header("content-disposition")).toLowerCase().startsWith("inline");
            if (m.type().equals("message/rfc822")) {
                a.item = embedded("Message", Xml.newElement("Message"), m.body);
            } else {
                a.content = m.body;
            }
            store.addAtt(it, a);
        }
        return it;
    }

    /** Fills subject, addresses, ids, date and body from MIME (only what p lacks, unless overwrite). */
    static List<Mime> fromMime(Element p, byte[] mime, boolean overwrite) {
        Mime m = Mime.parse(mime);
        if (overwrite) {
            for (String n : new String[]{"Subject", "ToRecipients", "CcRecipients", "BccRecipients", "Body"}) Xml.remove(p, n);
        }
        def(p, "Subject", m.text("subject"));
        String[][] lists = {{"from", "From"}, {"to", "ToRecipients"}, {"cc", "CcRecipients"}, {"bcc", "BccRecipients"}};
        for (String[] l : lists) {
            List<String[]> as = Mime.addresses(m.text(l[0]));
            if (as.isEmpty() || Xml.kid(p, l[1]) != null) continue;
            StringBuilder b = new StringBuilder("<t:").append(l[1]).append('>');
            for (String[] a : as) {
                b.append(mailboxXml(a[0], a[1]));
                if (l[0].equals("from")) break;
            }
            Xml.put(p, Xml.fragment(b.append("</t:").append(l[1]).append('>').toString()).get(0), false);
        }
        def(p, "InternetMessageId", m.header("message-id"));
        def(p, "InReplyTo", m.header("in-reply-to"));
        def(p, "References", m.header("references"));
        if (m.header("date") != null) {
            try {
                def(p, "DateTimeSent", fmt(ZonedDateTime.parse(m.header("date").replaceAll("\\s*\\(.*\\)$", ""),
                        DateTimeFormatter.RFC_1123_DATE_TIME).toInstant()));
            } catch (DateTimeParseException e) {
                // leave it to the server time
            }
        }
        String imp = m.header("importance");
        if (imp != null) def(p, "Importance", imp.toLowerCase().startsWith("h") ? "High" : imp.toLowerCase().startsWith("l") ? "Low" : "Normal");
        String[] body = m.mainBody();
        if (body != null && Xml.kid(p, "Body") == null) {
            Xml.set(p, "Body", body[1]).setAttribute("BodyType", body[0]);
        }
        return m.attachments();
    }

    Item embedded(String type, Element p, byte[] mime) {
        Item e = new Item();
        e.id = "";
        e.type = type;
        e.props = p;
        e.mime = mime;
        if (mime != null) fromMime(p, mime, false);
        def(p, "ItemClass", CLASSES.getOrDefault(type, "IPM.Note"));
        return e;
    }

    /** An attachment from a FileAttachment / ItemAttachment request element. */
    Att att(Element el) {
        Att a = new Att();
        a.name = Xml.text(el, "Name");
        a.type = Xml.text(el, "ContentType");
        a.contentId = Xml.text(el, "ContentId");
        a.location = Xml.text(el, "ContentLocation");
        a.inline = "true".equals(Xml.text(el, "IsInline"));
        a.photo = "true".equals(Xml.text(el, "IsContactPhoto"));
        if (el.getLocalName().equals("ItemAttachment")) {
            for (Element k : Xml.kids(el)) {
                if (CLASSES.containsKey(k.getLocalName()) || k.getLocalName().equals("Item")) {
                    Element p = Xml.copy(k);
                    a.item = embedded(k.getLocalName(), p, takeMime(p));
                }
            }
            if (a.item == null) a.item = embedded("Message", Xml.newElement("Message"), null);
            if (a.type == null) a.type = "message/rfc822";
        } else {
            String content = Xml.text(el, "Content");
            a.content = content == null ? new byte[0] : Base64.getMimeDecoder().decode(content);
            if (a.type == null) a.type = "application/octet-stream";
        }
        return a;
    }

    String updateItem(Element req, Ctx c) {
        String disp = Xml.attr(req, "MessageDisposition");
        String invitations = Xml.attr(req, "SendMeetingInvitationsOrCancellations");
        Folder saved;
        try {
            saved = Xml.kid(req, "SavedItemFolderId") == null ? null : folderIn(Xml.kid(req, "SavedItemFolderId"), c);
        } catch (Fail f) {
            return wrap("UpdateItem", err("UpdateItem", f));
        }
        return batch("UpdateItem", Xml.kids(Xml.kid(req, "ItemChanges")), ch -> {
            Ref r = ref(first(ch));
            Item it = r.it;
            need(it.folder, c, Store.EDIT);
            Element target = r.occ > 0 ? it.exceptions.computeIfAbsent(r.occ, k -> Xml.newElement("CalendarItem")) : it.props;
            boolean onlyRead = true;
            for (Element u : Xml.kids(Xml.kid(ch, "Updates"))) {
                List<Element> k = Xml.kids(u);
                Element path = k.get(0);
                Element val = k.size() > 1 ? first(k.get(1)) : null;
                if (!"message:IsRead".equals(path.getAttribute("FieldURI"))) onlyRead = false;
                // MIME made from the properties from now on, when what it shows changes
                if (MIME_FIELDS.contains(path.getAttribute("FieldURI").replaceAll(".*:", ""))) it.mime = null;
                switch (u.getLocalName()) {
                    case "SetItemField": setField(it, target, path, val); break;
                    case "DeleteItemField": deleteField(target, path); break;
                    default: break;
                }
            }
            // a task's IsComplete is read-only: the server derives it from Status
            if (it.type.equals("Task")) Xml.set(target, "IsComplete", String.valueOf("Completed".equals(Xml.text(target, "Status"))));
            // ConflictResults always reports zero, and neither the ChangeKey nor the
            // ConflictResolution attribute is read, so a stale change key always succeeds here.
            // EWS can refuse such an update with ErrorIrresolvableConflict.
            store.changed(it, onlyRead);
            String conflicts = "<m:ConflictResults><t:Count>0</t:Count></m:ConflictResults>";
            if (MESSAGES.contains(it.type) && disp != null && disp.startsWith("Send")) {
                Folder save = disp.equals("SendAndSaveCopy") ? (saved != null ? saved : c.me.wellKnown.get("sentitems")) : null;
                Mail.send(this, c, it.type, Xml.copy(it.props), it.mime, it.atts, save);
                store.delete(it);
                return "<m:Items/>" + conflicts;
            }
            if (it.type.equals("CalendarItem") && invitations != null && invitations.startsWith("SendToAll")) {
                Mail.invite(this, c, it, "FullUpdate");
            }
            return "<m:Items>" + idOnly(it, r.occ) + "</m:Items>" + conflicts;
        });
    }

    void setField(Item it, Element target, Element path, Element val) {
        switch (path.getLocalName()) {
            case "ExtendedFieldURI":
                deleteField(target, path);
                Xml.put(target, val, false);
                return;
            case "IndexedFieldURI": {
                Element coll = Xml.kid(target, val.getLocalName());
                if (coll == null) {
                    Xml.put(target, val, false);
                    return;
                }
                boolean sub = path.getAttribute("FieldURI").split(":").length > 2;
                for (Element en : Xml.kids(val)) {
                    Element old = null;
                    for (Element o : Xml.kids(coll)) if (o.getAttribute("Key").equals(en.getAttribute("Key"))) old = o;
                    if (sub && old != null) {
                        for (Element f : Xml.kids(en)) Xml.put(old, f, true);
                    } else {
                        if (old != null) coll.removeChild(old);
                        coll.appendChild(coll.getOwnerDocument().importNode(en, true));
                    }
                }
                return;
            }
            default:
                if (val.getLocalName().equals("MimeContent")) {
                    it.mime = Base64.getMimeDecoder().decode(val.getTextContent().trim());
                    fromMime(it.props, it.mime, true);
                } else {
                    Xml.put(target, val, true);
                }
        }
    }

    static void deleteField(Element target, Element path) {
        switch (path.getLocalName()) {
            case "ExtendedFieldURI":
                String key = extKey(path);
                for (Element ep : Xml.kids(target, "ExtendedProperty")) {
                    if (extKey(Xml.kid(ep, "ExtendedFieldURI")).equals(key)) target.removeChild(ep);
                }
                return;
            case "IndexedFieldURI": {
                Element coll = Xml.kid(target, fieldName(path));
                String[] p = path.getAttribute("FieldURI").split(":");
                for (Element en : Xml.kids(coll)) {
                    if (!en.getAttribute("Key").equals(path.getAttribute("FieldIndex"))) continue;
                    if (p.length > 2) Xml.remove(en, p[2]);
                    else coll.removeChild(en);
                }
                return;
            }
            default:
                Xml.remove(target, fieldName(path));
        }
    }

    String deleteItem(Element req, Ctx c) {
        String type = req.getAttribute("DeleteType");
        String cancellations = Xml.attr(req, "SendMeetingCancellations");
        String tasks = Xml.attr(req, "AffectedTaskOccurrences");
        return batch("DeleteItem", Xml.kids(Xml.kid(req, "ItemIds")), id -> {
            Ref r = ref(id);
            Item it = r.it;
            need(it.folder, c, Store.DELETE);
            if (r.occ > 0) {
                it.deleted.add(r.occ);
                it.exceptions.remove(r.occ);
                store.changed(it, false);
                return "";
            }
            // For a recurring task, SpecifiedOccurrenceOnly only logs a change here and leaves the
            // task as it was. Exchange deletes the current occurrence and moves the task on to its
            // next one.
            if (it.type.equals("Task") && "SpecifiedOccurrenceOnly".equals(tasks) && Xml.kid(it.props, "Recurrence") != null) {
                store.changed(it, false);
                return "";
            }
            if (it.type.equals("CalendarItem") && cancellations != null && cancellations.startsWith("SendToAll")
                    && "Organizer".equals(it.text("MyResponseType"))) {
                Mail.cancel(this, c, it);
            }
            Folder trash = it.folder.box.wellKnown.get("deleteditems");
            if ("MoveToDeletedItems".equals(type) && trash != null && it.folder != trash) store.move(it, trash);
            else store.delete(it);
            return "";
        });
    }

    String moveItem(Element req, Ctx c) {
        Folder to;
        try {
            to = folderIn(Xml.kid(req, "ToFolderId"), c);
        } catch (Fail f) {
            return wrap("MoveItem", err("MoveItem", f));
        }
        boolean ret = !"false".equals(Xml.text(req, "ReturnNewItemIds"));
        return batch("MoveItem", Xml.kids(Xml.kid(req, "ItemIds")), id -> {
            Ref r = ref(id);
            need(r.it.folder, c, Store.DELETE);
            need(to, c, Store.CREATE);
            store.move(r.it, to);
            return ret ? "<m:Items>" + idOnly(r.it, 0) + "</m:Items>" : "<m:Items/>";
        });
    }

    // ---- attachments

    String createAttachment(Element req, Ctx c) {
        Ref r;
        try {
            r = ref(Xml.kid(req, "ParentItemId"));
            need(r.it.folder, c, Store.EDIT);
        } catch (Fail f) {
            return wrap("CreateAttachment", err("CreateAttachment", f));
        }
        return batch("CreateAttachment", Xml.kids(Xml.kid(req, "Attachments")), el -> {
            Att a = store.addAtt(r.it, att(el));
            r.it.mime = null;
            store.changed(r.it, false);
            String tag = el.getLocalName();
            return "<m:Attachments><t:" + tag + "><t:AttachmentId Id=\"" + Xml.esc(a.id) + "\" RootItemId=\""
                    + Xml.esc(r.it.id) + "\" RootItemChangeKey=\"" + Store.ck(r.it.ck) + "\"/></t:" + tag + "></m:Attachments>";
        });
    }

    Att attachment(Element id, Ctx c) {
        Att a = store.atts.get(id.getAttribute("Id"));
        if (a == null || !store.items.containsKey(a.parent.id)) throw notFound();
        need(a.parent.folder, c, Store.READ);
        return a;
    }

    String deleteAttachment(Element req, Ctx c) {
        return batch("DeleteAttachment", Xml.kids(Xml.kid(req, "AttachmentIds")), id -> {
            Att a = attachment(id, c);
            need(a.parent.folder, c, Store.EDIT);
            a.parent.atts.remove(a);
            a.parent.mime = null;
            store.atts.remove(a.id);
            store.changed(a.parent, false);
            return "<m:RootItemId RootItemId=\"" + Xml.esc(a.parent.id) + "\" RootItemChangeKey=\"" + Store.ck(a.parent.ck) + "\"/>";
        });
    }

    String getAttachment(Element req, Ctx c) {
        Shape s = shape(Xml.kid(req, "AttachmentShape"));
        return batch("GetAttachment", Xml.kids(Xml.kid(req, "AttachmentIds")), id -> {
            StringBuilder b = new StringBuilder("<m:Attachments>");
            writeAtt(b, attachment(id, c), true, s.mime);
            return b.append("</m:Attachments>").toString();
        });
    }

    // ---- directory

    /** Directory users matching an entry: SMTP:address, a legacy DN, or the start of a name or address. */
    List<DirectoryUser> resolve(String q) {
        List<DirectoryUser> r = new ArrayList<>();
        String s = q.trim();
        boolean smtp = s.regionMatches(true, 0, "SMTP:", 0, 5);
        if (smtp) s = s.substring(5);
        String l = s.toLowerCase(Locale.ROOT);
        for (DirectoryUser u : store.users.values()) {
            boolean hit;
            if (l.startsWith("/o=")) {
                hit = l.equalsIgnoreCase(u.legacyDn);
            } else if (smtp || l.contains("@")) {
                hit = u.has(l);
            } else {
                hit = false;
                for (String n : new String[]{u.displayName, u.givenName, u.surname, u.alias, u.email}) {
                    if (n == null) continue;
                    n = n.toLowerCase(Locale.ROOT);
                    for (String w : n.split("\\s+")) hit |= w.startsWith(l);
                    hit |= n.startsWith(l);
                }
            }
            if (hit) r.add(u);
        }
        return r;
    }

    String resolveNames(Element req, Ctx c) {
        boolean full = "true".equals(req.getAttribute("ReturnFullContactData"));
        // Names are resolved against the directory users alone, and SearchScope and
        // ParentFolderIds are not read. Exchange by default also searches the caller's contacts
        // folders.
        List<DirectoryUser> us = resolve(Xml.text(req, "UnresolvedEntry"));
        Fail failure = server.takeFailure("ResolveNames");
        if (failure != null) return wrap("ResolveNames", err("ResolveNames", failure));
        if (us.isEmpty()) return wrap("ResolveNames", err("ResolveNames", new Fail("ErrorNameResolutionNoResults", "No results were found.")));
        StringBuilder b = new StringBuilder("<m:ResolutionSet TotalItemsInView=\"" + us.size() + "\" IncludesLastItemInRange=\"true\">");
        for (DirectoryUser u : us) {
            b.append("<t:Resolution>").append(mailboxXml(u.displayName, u.email));
            if (full) b.append(u.contactXml());
            b.append("</t:Resolution>");
        }
        b.append("</m:ResolutionSet>");
        if (us.size() == 1) return wrap("ResolveNames", msg("ResolveNames", b.toString()));
        return wrap("ResolveNames", "<m:ResolveNamesResponseMessage ResponseClass=\"Warning\"><m:MessageText>Multiple results were found.</m:MessageText>"
                + "<m:ResponseCode>ErrorNameResolutionMultipleResults</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey>"
                + b + "</m:ResolveNamesResponseMessage>");
    }

    String convertId(Element req, Ctx c) {
        String dest = req.getAttribute("DestinationFormat");
        return batch("ConvertId", Xml.kids(Xml.kid(req, "SourceIds")), id -> {
            String from = id.getAttribute("Format");
            String v = id.getAttribute("Id");
            Folder hit = null;
            // Only folder ids are converted, between HexEntryId and the plain id, and every other
            // source format is compared as a plain id, so an item id gives ErrorItemNotFound.
            // EWS's ConvertId also converts item ids and formats such as EwsLegacyId, OwaId and
            // StoreId.
            for (Folder f : store.folders.values()) {
                if (from.equals("HexEntryId") ? ServerMailbox.entryId(f).equalsIgnoreCase(v) : f.id.equals(v)) hit = f;
            }
            if (hit == null) throw notFound();
            String out = dest.equals("HexEntryId") ? ServerMailbox.entryId(hit) : hit.id;
            return "<m:AlternateId xsi:type=\"t:AlternateIdType\" Format=\"" + Xml.esc(dest) + "\" Id=\"" + Xml.esc(out)
                    + "\" Mailbox=\"" + Xml.esc(hit.box.email()) + "\"/>";
        });
    }

    String findPeople(Element req, Ctx c) {
        try {
            Folder parent = null;
            Element pid = first(Xml.kid(req, "ParentFolderId"));
            if (pid != null && !"directory".equals(pid.getAttribute("Id"))) parent = folder(pid, c);
            String q = Xml.text(req, "QueryString");
            List<DirectoryUser> us = new ArrayList<>();
            // Only the directory is searched: with a mailbox folder as parent the list stays
            // empty, whereas Exchange returns personas built from that folder's contacts.
            if (parent == null) {
                us = q == null ? new ArrayList<>(store.users.values()) : resolve(q);
            }
            int[] page = page(Xml.kid(req, "IndexedPageItemView"), us.size());
            StringBuilder b = new StringBuilder();
            for (int i = page[0]; i < page[1]; i++) b.append(us.get(i).personaXml(false));
            Fail f = server.takeFailure("FindPeople");
            if (f != null) throw f;
            return "<m:FindPeopleResponse ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:People>" + b
                    + "</m:People><m:TotalNumberOfPeopleInView>" + us.size() + "</m:TotalNumberOfPeopleInView>"
                    + "<m:FirstMatchingRowIndex>0</m:FirstMatchingRowIndex><m:FirstLoadedRowIndex>" + page[0]
                    + "</m:FirstLoadedRowIndex></m:FindPeopleResponse>";
        } catch (Fail f) {
            return "<m:FindPeopleResponse ResponseClass=\"Error\"><m:MessageText>" + Xml.esc(f.getMessage()) + "</m:MessageText><m:ResponseCode>"
                    + f.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:FindPeopleResponse>";
        }
    }

    String getPersona(Element req) {
        String id = Xml.kid(req, "PersonaId").getAttribute("Id");
        Fail f = server.takeFailure("GetPersona");
        for (DirectoryUser u : store.users.values()) {
            if (f == null && u.personaId.equals(id)) {
                return "<m:GetPersonaResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                        + u.personaXml(true).replace("t:Persona>", "m:Persona>") + "</m:GetPersonaResponseMessage>";
            }
        }
        if (f == null) f = notFound();
        return "<m:GetPersonaResponseMessage ResponseClass=\"Error\"><m:MessageText>" + Xml.esc(f.getMessage()) + "</m:MessageText><m:ResponseCode>"
                + f.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:GetPersonaResponseMessage>";
    }

    String getUserPhoto(Element req) {
        List<DirectoryUser> us = resolve("SMTP:" + Xml.text(req, "Email"));
        Fail f = server.takeFailure("GetUserPhoto");
        // The stored photo is returned whatever size is requested, with HasChanged always true.
        // Exchange scales the picture to the requested size and can report it unchanged.
        if (f == null && (us.isEmpty() || us.get(0).photo == null)) f = notFound();
        if (f != null) {
            return "<m:GetUserPhotoResponse ResponseClass=\"Error\"><m:MessageText>" + Xml.esc(f.getMessage()) + "</m:MessageText><m:ResponseCode>"
                    + f.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey><m:HasChanged>false</m:HasChanged>"
                    + "<m:PictureData/></m:GetUserPhotoResponse>";
        }
        return "<m:GetUserPhotoResponse ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode><m:HasChanged>true</m:HasChanged>"
                + "<m:PictureData>" + b64(us.get(0).photo) + "</m:PictureData></m:GetUserPhotoResponse>";
    }

    // ---- availability, out of office, time zones

    String availability(Element req, Ctx c) {
        Element tz = Xml.kid(req, "TimeZone");
        int bias = 0;
        if (tz != null) {
            bias = Integer.parseInt(Xml.text(tz, "Bias"));
            Element st = Xml.kid(tz, "StandardTime");
            // Only the StandardTime bias is added to Bias, and DaylightTime is never read, so
            // results stay on standard time all year. Exchange applies the daylight bias between
            // the transition dates.
            if (st != null && Xml.text(st, "Bias") != null) bias += Integer.parseInt(Xml.text(st, "Bias"));
        }
        ZoneOffset local = ZoneOffset.ofTotalSeconds(-bias * 60);
        Element opts = Xml.kid(req, "FreeBusyViewOptions");
        Element win = Xml.kid(opts, "TimeWindow");
        Instant from = time(Xml.text(win, "StartTime"));
        Instant to = time(Xml.text(win, "EndTime"));
        if (!Xml.text(win, "StartTime").endsWith("Z") && !Xml.text(win, "StartTime").matches(".*[+-]\\d\\d:\\d\\d$")) {
            from = from.plusSeconds(bias * 60L);
            to = to.plusSeconds(bias * 60L);
        }
        String view = Xml.text(opts, "RequestedView") == null ? "Detailed" : Xml.text(opts, "RequestedView");
        StringBuilder b = new StringBuilder("<m:GetUserAvailabilityResponse><m:FreeBusyResponseArray>");
        for (Element md : Xml.kids(Xml.kid(req, "MailboxDataArray"))) {
            String addr = Xml.text(Xml.kid(md, "Email"), "Address");
            b.append("<m:FreeBusyResponse>");
            List<DirectoryUser> us = resolve("SMTP:" + addr);
            Fail f = server.takeFailure("GetUserAvailability");
            if (f == null && us.isEmpty()) f = new Fail("ErrorMailRecipientNotFound", "Mailbox " + addr + " was not found.");
            if (f != null) {
                b.append("<m:ResponseMessage ResponseClass=\"Error\"><m:MessageText>").append(Xml.esc(f.getMessage()))
                        .append("</m:MessageText><m:ResponseCode>").append(f.code)
                        .append("</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:ResponseMessage>")
                        .append("<m:FreeBusyView><t:FreeBusyViewType>None</t:FreeBusyViewType></m:FreeBusyView></m:FreeBusyResponse>");
                continue;
            }
            List<String[]> events = new ArrayList<>(us.get(0).busy);
            ServerMailbox box = store.box(us.get(0).email);
            if (box != null) {
                List<Object[]> hits = new ArrayList<>();
                calendarView(box.wellKnown.get("calendar"), from, to, hits);
                for (Object[] h : hits) {
                    Item it = (Item) h[0];
                    int occ = (Integer) h[1];
                    Element p = occ > 0 ? view(it, occ) : it.props;
                    String st = p == it.props ? it.text("LegacyFreeBusyStatus") : Xml.text(p, "LegacyFreeBusyStatus");
                    if ("Free".equals(st)) continue;
                    events.add(new String[]{Xml.text(p, "Start"), Xml.text(p, "End"), st == null ? "Busy" : st,
                            Xml.text(p, "Subject"), Xml.text(p, "Location")});
                }
            }
            b.append("<m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>");
            // The requested view is echoed, but only a CalendarEventArray is written and no
            // MergedFreeBusy string is ever produced. Exchange adds one for the merged views.
            b.append("<m:FreeBusyView><t:FreeBusyViewType>").append(view).append("</t:FreeBusyViewType>");
            b.append("<t:CalendarEventArray>");
            DateTimeFormatter lf = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
            for (String[] e : events) {
                Instant s = time(e[0]);
                Instant en = time(e[1]);
                if (!s.isBefore(to) || !en.isAfter(from)) continue;
                b.append("<t:CalendarEvent>").append(Xml.el("StartTime", lf.format(s.atOffset(local))))
                        .append(Xml.el("EndTime", lf.format(en.atOffset(local)))).append(Xml.el("BusyType", e[2]));
                if (!view.startsWith("FreeBusy")) {
                    // Event details carry only subject and location, with IsMeeting, IsRecurring,
                    // IsException, IsReminderSet and IsPrivate fixed at false. Exchange reports
                    // each item's own values.
                    b.append("<t:CalendarEventDetails>").append(Xml.el("Subject", e[3])).append(Xml.el("Location", e[4]))
                            .append("<t:IsMeeting>false</t:IsMeeting><t:IsRecurring>false</t:IsRecurring><t:IsException>false</t:IsException>")
                            .append("<t:IsReminderSet>false</t:IsReminderSet><t:IsPrivate>false</t:IsPrivate></t:CalendarEventDetails>");
                }
                b.append("</t:CalendarEvent>");
            }
            b.append("</t:CalendarEventArray></m:FreeBusyView></m:FreeBusyResponse>");
        }
        return b.append("</m:FreeBusyResponseArray></m:GetUserAvailabilityResponse>").toString();
    }

    ServerMailbox oofBox(Element req, Ctx c) {
        ServerMailbox box = store.box(Xml.text(Xml.kid(req, "Mailbox"), "Address"));
        if (box == null) throw new Fail("ErrorMailRecipientNotFound", "The mailbox was not found.");
        if (box != c.me) throw denied();
        return box;
    }

    String getOof(Element req, Ctx c) {
        try {
            ServerMailbox box = oofBox(req, c);
            Fail f = server.takeFailure("GetUserOofSettings");
            if (f != null) throw f;
            Element o = box.oof;
            StringBuilder b = new StringBuilder("<m:GetUserOofSettingsResponse><m:ResponseMessage ResponseClass=\"Success\">"
                    + "<m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage><t:OofSettings>");
            for (Element k : Xml.kids(o)) Xml.write(k, b);
            return b.append("</t:OofSettings><m:AllowExternalOof>All</m:AllowExternalOof></m:GetUserOofSettingsResponse>").toString();
        } catch (Fail f) {
            return "<m:GetUserOofSettingsResponse>" + responseMessage(f) + "</m:GetUserOofSettingsResponse>";
        }
    }

    static String responseMessage(Fail f) {
        return "<m:ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + Xml.esc(f.getMessage()) + "</m:MessageText><m:ResponseCode>"
                + f.code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:ResponseMessage>";
    }

    String setOof(Element req, Ctx c) {
        try {
            ServerMailbox box = oofBox(req, c);
            Fail f = server.takeFailure("SetUserOofSettings");
            if (f != null) throw f;
            Element in = Xml.kid(req, "UserOofSettings");
            for (Element k : Xml.kids(in)) Xml.put(box.oof, k, true);
            if (Xml.kid(in, "Duration") == null) Xml.remove(box.oof, "Duration");
            return "<m:SetUserOofSettingsResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>"
                    + "</m:ResponseMessage></m:SetUserOofSettingsResponse>";
        } catch (Fail f) {
            return "<m:SetUserOofSettingsResponse>" + responseMessage(f) + "</m:SetUserOofSettingsResponse>";
        }
    }

    String serverTimeZones(Element req) {
        Set<String> ids = new LinkedHashSet<>();
        for (Element i : Xml.kids(Xml.kid(req, "Ids"))) ids.add(i.getTextContent().trim());
        return single("GetServerTimeZones", () -> {
            StringBuilder b = new StringBuilder("<m:TimeZoneDefinitions>");
            for (String[] z : TimeZones.ZONES) if (ids.isEmpty() || ids.contains(z[0])) b.append(TimeZones.definition(z));
            return b.append("</m:TimeZoneDefinitions>").toString();
        });
    }

    // ---- streaming notifications

    String subscribe(Element req, Ctx c) {
        return single("Subscribe", () -> {
            Element sr = Xml.kid(req, "StreamingSubscriptionRequest");
            // Pull and push subscriptions are refused with ErrorInvalidRequest, whereas EWS serves
            // both alongside streaming ones.
            if (sr == null) throw new Fail("ErrorInvalidRequest", "Only streaming subscriptions are served.");
            Store.Sub s = new Store.Sub();
            s.id = store.newId("subscription");
            s.user = c.user;
            s.folders = new HashSet<>();
            for (Element id : Xml.kids(Xml.kid(sr, "FolderIds"))) {
                Folder f = folder(id, c);
                need(f, c, Store.READ);
                s.folders.add(f.id);
            }
            s.types = new HashSet<>();
            for (Element t : Xml.kids(Xml.kid(sr, "EventTypes"))) s.types.add(t.getTextContent().trim());
            store.subs.put(s.id, s);
            return "<m:SubscriptionId>" + s.id + "</m:SubscriptionId>";
        });
    }

    String unsubscribe(Element req) {
        return single("Unsubscribe", () -> {
            Store.Sub s = store.subs.remove(Xml.text(req, "SubscriptionId"));
            if (s == null) throw new Fail("ErrorSubscriptionNotFound", "The specified subscription was not found.");
            s.closed = true;
            return "";
        });
    }
}
