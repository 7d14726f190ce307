// Part of the Exchange stand-in (see ExchangeServer.java): folders, items, attachments, change logs, permissions, subscriptions.
package stubs.exchange;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.LinkedBlockingQueue;

/** The in-memory state behind the stand-in: mailboxes, folders, items, change logs and subscriptions. */
final class Store {
    static final int VISIBLE = 1, READ = 2, CREATE = 4, SUBFOLDERS = 8, EDIT = 16, DELETE = 32, OWNER = 64, TIME = 128;
    static final int ALL = 255;

    final Map<String, ServerMailbox> boxes = new LinkedHashMap<>();
    final Map<String, Folder> folders = new HashMap<>();
    final Map<String, Item> items = new HashMap<>();
    final Map<String, Att> atts = new HashMap<>();
    final Map<String, DirectoryUser> users = new LinkedHashMap<>();
    final Map<String, Sub> subs = new LinkedHashMap<>();
    final ServerMailbox pub;
    Ews ews;
    private int seq;
    private int counter;

    Store() {
        pub = new ServerMailbox(this, "", "Public Folders", true);
    }

    /** One entry of a change log: kind C(reate), U(pdate), D(elete) or R(ead flag). */
    static final class Change {
        final int seq;
        final String kind;
        final String id;

        Change(int seq, String kind, String id) {
            this.seq = seq;
            this.kind = kind;
            this.id = id;
        }
    }

    static final class Folder {
        String id;
        int ck = 1;
        ServerMailbox box;
        String parentId;
        String type;
        String distinguished;
        Element props;
        final List<Change> log = new ArrayList<>();

        String name() {
            return Xml.text(props, "DisplayName");
        }
    }

    static final class Item {
        String id;
        int ck = 1;
        Folder folder;
        String type;
        Element props;
        byte[] mime;
        boolean associated;
        String zone;
        Instant modified = Instant.now();
        final List<Att> atts = new ArrayList<>();
        final TreeMap<Integer, Element> exceptions = new TreeMap<>();
        final TreeSet<Integer> deleted = new TreeSet<>();

        String text(String name) {
            return Xml.text(props, name);
        }
    }

    static final class Att {
        String id;
        Item parent;
        String name;
        String type;
        String contentId;
        String location;
        boolean inline;
        boolean photo;
        byte[] content;
        Item item;
    }

    static final class Sub {
        String id;
        String user;
        Set<String> folders;
        Set<String> types;
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile boolean closed;
    }

    String newId(String kind) {
        return Base64.getEncoder().encodeToString((kind + ":" + (++counter) + ":stand-in").getBytes(StandardCharsets.UTF_8));
    }

    static String decode(String id) {
        try {
            return new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    static String ck(int n) {
        return "CQAAAB" + n;
    }

    int nextSeq() {
        return ++seq;
    }

    int seq() {
        return seq;
    }

    /** The mailbox owning an address (primary or alias), or null. */
    ServerMailbox box(String email) {
        if (email == null) return null;
        ServerMailbox b = boxes.get(email.toLowerCase());
        if (b != null) return b;
        for (ServerMailbox m : boxes.values()) if (m.owns(email)) return m;
        return null;
    }

    // ---- items

    Item addItem(Folder f, String type, Element props, boolean associated) {
        Item it = new Item();
        it.id = newId("item");
        it.type = type;
        it.props = props;
        it.associated = associated;
        it.folder = f;
        items.put(it.id, it);
        if (!associated) f.log.add(new Change(nextSeq(), "C", it.id));
        event("CreatedEvent", f, it.id, Store.ck(it.ck), false, null, null);
        if ("inbox".equals(f.distinguished)) event("NewMailEvent", f, it.id, Store.ck(it.ck), false, null, null);
        return it;
    }

    void changed(Item it, boolean readFlagOnly) {
        it.ck++;
        it.modified = Instant.now();
        if (!it.associated) it.folder.log.add(new Change(nextSeq(), readFlagOnly ? "R" : "U", it.id));
        event("ModifiedEvent", it.folder, it.id, Store.ck(it.ck), false, null, null);
    }

    Item move(Item it, Folder to) {
        Folder from = it.folder;
        String old = it.id;
        items.remove(old);
        if (!it.associated) from.log.add(new Change(nextSeq(), "D", old));
        it.id = newId("item");
        it.folder = to;
        it.ck++;
        items.put(it.id, it);
        if (!it.associated) to.log.add(new Change(nextSeq(), "C", it.id));
        event("MovedEvent", to, it.id, Store.ck(it.ck), false, old, from);
        return it;
    }

    void delete(Item it) {
        items.remove(it.id);
        for (Att a : it.atts) atts.remove(a.id);
        if (!it.associated) it.folder.log.add(new Change(nextSeq(), "D", it.id));
        event("DeletedEvent", it.folder, it.id, Store.ck(it.ck), false, null, null);
    }

    Att addAtt(Item parent, Att a) {
        a.id = newId("att");
        a.parent = parent;
        parent.atts.add(a);
        atts.put(a.id, a);
        return a;
    }

    List<Item> itemsIn(Folder f) {
        List<Item> r = new ArrayList<>();
        for (Item it : items.values()) if (it.folder == f) r.add(it);
        r.sort((a, b) -> Integer.compare(num(a.id), num(b.id)));
        return r;
    }

    static int num(String id) {
        String[] p = decode(id).split(":");
        try {
            return Integer.parseInt(p[1]);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    // ---- folders

    Folder addFolder(ServerMailbox box, Folder parent, String type, Element props, String distinguished) {
        Folder f = new Folder();
        f.id = newId("folder");
        f.box = box;
        f.parentId = parent == null ? null : parent.id;
        f.type = type;
        f.props = props;
        f.distinguished = distinguished;
        folders.put(f.id, f);
        if (distinguished != null) box.wellKnown.put(distinguished, f);
        box.hier.add(new Change(nextSeq(), "C", f.id));
        if (parent != null) event("CreatedEvent", parent, f.id, Store.ck(f.ck), true, null, null);
        return f;
    }

    void changed(Folder f) {
        f.ck++;
        f.box.hier.add(new Change(nextSeq(), "U", f.id));
        Folder p = folders.get(f.parentId);
        if (p != null) event("ModifiedEvent", p, f.id, Store.ck(f.ck), true, null, null);
    }

    void moveFolder(Folder f, Folder to) {
        Folder from = folders.get(f.parentId);
        f.parentId = to.id;
        f.ck++;
        f.box.hier.add(new Change(nextSeq(), "U", f.id));
        event("MovedEvent", to, f.id, Store.ck(f.ck), true, f.id, from);
    }

    void deleteFolder(Folder f) {
        for (Folder c : children(f)) deleteFolder(c);
        for (Item it : itemsIn(f)) delete(it);
        folders.remove(f.id);
        f.box.hier.add(new Change(nextSeq(), "D", f.id));
        Folder p = folders.get(f.parentId);
        if (p != null) event("DeletedEvent", p, f.id, Store.ck(f.ck), true, null, null);
    }

    List<Folder> children(Folder f) {
        List<Folder> r = new ArrayList<>();
        for (Folder c : folders.values()) if (f.id.equals(c.parentId)) r.add(c);
        r.sort((a, b) -> Integer.compare(num(a.id), num(b.id)));
        return r;
    }

    boolean under(Folder f, Folder ancestor) {
        for (Folder p = f; p != null; p = folders.get(p.parentId)) if (p == ancestor) return true;
        return false;
    }

    // ---- permissions

    /** Rights of user (an address) on folder f, as a bit set of the constants above. */
    int rights(Folder f, String user) {
        if (!f.box.isPublic && f.box.owns(user)) return ALL;
        Element set = Xml.kid(f.props, "PermissionSet");
        Element entry = null;
        Element dflt = null;
        for (Element list : Xml.kids(set)) {
            for (Element p : Xml.kids(list)) {
                Element uid = Xml.kid(p, "UserId");
                String smtp = Xml.text(uid, "PrimarySmtpAddress");
                ServerMailbox u = box(user);
                if (smtp != null && (smtp.equalsIgnoreCase(user) || u != null && u.owns(smtp))) entry = p;
                if ("Default".equals(Xml.text(uid, "DistinguishedUser"))) dflt = p;
            }
        }
        Element p = entry != null ? entry : dflt;
        if (p == null) return 0;
        int r = 0;
        if ("true".equals(Xml.text(p, "IsFolderVisible"))) r |= VISIBLE;
        String read = Xml.text(p, "ReadItems");
        if ("FullDetails".equals(read)) r |= READ | TIME;
        else if (read != null && !"None".equals(read)) r |= TIME;
        if ("true".equals(Xml.text(p, "CanCreateItems"))) r |= CREATE;
        if ("true".equals(Xml.text(p, "CanCreateSubFolders"))) r |= SUBFOLDERS;
        if (!"None".equals(Xml.text(p, "EditItems")) && Xml.text(p, "EditItems") != null) r |= EDIT;
        if (!"None".equals(Xml.text(p, "DeleteItems")) && Xml.text(p, "DeleteItems") != null) r |= DELETE;
        if ("true".equals(Xml.text(p, "IsFolderOwner"))) r |= OWNER;
        return r;
    }

    /** A new folder's permission set: Default Author in public folders, FreeBusyTimeOnly on calendars, else None. */
    void defaultPermissions(Element props, String type, boolean isPublic) {
        if (Xml.kid(props, "PermissionSet") != null) return;
        boolean cal = type.equals("CalendarFolder");
        String dflt = isPublic ? "Author" : cal ? "FreeBusyTimeOnly" : "None";
        String list = cal ? "CalendarPermissions" : "Permissions";
        Xml.put(props, Xml.fragment("<t:PermissionSet><t:" + list + ">" + permission("Default", dflt, cal)
                + permission("Anonymous", "None", cal) + "</t:" + list + "></t:PermissionSet>").get(0), true);
    }

    private static final Object[][] LEVELS = {
            // level, create, subfolders, owner, visible, contact, edit, delete, read
            {"None", false, false, false, false, false, "None", "None", "None"},
            {"Owner", true, true, true, true, true, "All", "All", "FullDetails"},
            {"PublishingEditor", true, true, false, true, false, "All", "All", "FullDetails"},
            {"Editor", true, false, false, true, false, "All", "All", "FullDetails"},
            {"PublishingAuthor", true, true, false, true, false, "Owned", "Owned", "FullDetails"},
            {"Author", true, false, false, true, false, "Owned", "Owned", "FullDetails"},
            {"NoneditingAuthor", true, false, false, true, false, "None", "Owned", "FullDetails"},
            {"Reviewer", false, false, false, true, false, "None", "None", "FullDetails"},
            {"Contributor", true, false, false, true, false, "None", "None", "None"},
            {"FreeBusyTimeOnly", false, false, false, false, false, "None", "None", "TimeOnly"},
            {"FreeBusyTimeAndSubjectAndLocation", false, false, false, false, false, "None", "None", "TimeAndSubjectAndLocation"},
    };

    /** One Permission / CalendarPermission element for user (address, or Default / Anonymous) at a named level. */
    String permission(String user, String level, boolean calendar) {
        Object[] l = null;
        for (Object[] x : LEVELS) if (x[0].equals(level)) l = x;
        if (l == null) throw new IllegalArgumentException("unknown permission level " + level);
        String tag = calendar ? "CalendarPermission" : "Permission";
        boolean distinguished = "Default".equals(user) || "Anonymous".equals(user);
        ServerMailbox b = box(user);
        String read = (String) l[8];
        if (!calendar && read.startsWith("Time")) read = "None";
        return "<t:" + tag + "><t:UserId>" + (distinguished ? Xml.el("DistinguishedUser", user)
                : Xml.el("PrimarySmtpAddress", user) + Xml.el("DisplayName", b == null ? user : b.displayName()))
                + "</t:UserId>" + Xml.el("CanCreateItems", l[1]) + Xml.el("CanCreateSubFolders", l[2])
                + Xml.el("IsFolderOwner", l[3]) + Xml.el("IsFolderVisible", l[4]) + Xml.el("IsFolderContact", l[5])
                + Xml.el("EditItems", l[6]) + Xml.el("DeleteItems", l[7]) + Xml.el("ReadItems", read)
                + Xml.el(calendar ? "CalendarPermissionLevel" : "PermissionLevel",
                !calendar && level.startsWith("FreeBusy") ? "None" : level) + "</t:" + tag + ">";
    }

    // ---- notifications

    void event(String kind, Folder f, String id, String ck, boolean isFolder, String oldId, Folder oldParent) {
        if (subs.isEmpty()) return;
        String tag = isFolder ? "Folder" : "Item";
        StringBuilder b = new StringBuilder("<t:").append(kind).append('>')
                .append(Xml.el("TimeStamp", Ews.fmt(Instant.now())))
                .append("<t:").append(tag).append("Id Id=\"").append(Xml.esc(id)).append("\" ChangeKey=\"").append(ck).append("\"/>")
                .append("<t:ParentFolderId Id=\"").append(Xml.esc(f.id)).append("\" ChangeKey=\"").append(ck(f.ck)).append("\"/>");
        if (oldId != null) {
            b.append("<t:Old").append(tag).append("Id Id=\"").append(Xml.esc(oldId)).append("\"/>")
                    .append("<t:OldParentFolderId Id=\"").append(Xml.esc(oldParent.id)).append("\"/>");
        }
        b.append("</t:").append(kind).append('>');
        // A move reaches the subscriptions of both folders; ParentFolderId is always the new parent.
        for (Sub s : subs.values()) {
            boolean watched = s.folders.contains(f.id) || oldParent != null && s.folders.contains(oldParent.id);
            if (watched && !s.closed && s.types.contains(kind)) s.events.add(b.toString());
        }
    }
}
