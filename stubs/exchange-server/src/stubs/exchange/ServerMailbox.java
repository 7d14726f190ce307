// Part of the Exchange stand-in (see ExchangeServer.java): one mailbox and its test API.
package stubs.exchange;

import org.w3c.dom.Element;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import stubs.exchange.Store.Att;
import stubs.exchange.Store.Folder;
import stubs.exchange.Store.Item;

/**
 * One mailbox of the stand-in (or the public folder store), with the calls a test uses to seed and inspect it.
 * Ids are the EWS ids the server hands out; changes made here show in SyncFolderItems and streaming events.
 */
public final class ServerMailbox {
    final Store store;
    private final String email;
    private final String displayName;
    final boolean isPublic;
    final Map<String, Folder> wellKnown = new HashMap<>();
    final List<Store.Change> hier = new ArrayList<>();
    final Element oof;

    ServerMailbox(Store store, String email, String displayName, boolean isPublic) {
        this.store = store;
        this.email = email;
        this.displayName = displayName;
        this.isPublic = isPublic;
        Folder root = make(null, "Folder", "", null, "root");
        if (isPublic) {
            make(root, "Folder", "IPM_SUBTREE", null, "publicfoldersroot");
        } else {
            Folder top = make(root, "Folder", "Top of Information Store", null, "msgfolderroot");
            // Only these default folders are created, while a real Exchange mailbox also has other
            // distinguished folders, such as journal and syncissues.
            String[][] mail = {{"inbox", "Inbox"}, {"drafts", "Drafts"}, {"sentitems", "Sent Items"},
                    {"deleteditems", "Deleted Items"}, {"junkemail", "Junk Email"}, {"outbox", "Outbox"}};
            for (String[] m : mail) make(top, "Folder", m[1], "IPF.Note", m[0]);
            make(top, "CalendarFolder", "Calendar", "IPF.Appointment", "calendar");
            make(top, "ContactsFolder", "Contacts", "IPF.Contact", "contacts");
            make(top, "TasksFolder", "Tasks", "IPF.Task", "tasks");
            make(top, "Folder", "Notes", "IPF.StickyNote", "notes");
            make(root, "Folder", "Finder", null, "searchfolders");
        }
        Instant now = Instant.now().truncatedTo(ChronoUnit.HOURS);
        oof = Xml.newElement("UserOofSettings");
        for (Element k : Xml.fragment("<t:OofState>Disabled</t:OofState><t:ExternalAudience>All</t:ExternalAudience>"
                + "<t:Duration>" + Xml.el("StartTime", Ews.fmt(now)) + Xml.el("EndTime", Ews.fmt(now.plus(1, ChronoUnit.DAYS)))
                + "</t:Duration><t:InternalReply><t:Message/></t:InternalReply><t:ExternalReply><t:Message/></t:ExternalReply>")) {
            Xml.put(oof, k, false);
        }
    }

    private Folder make(Folder parent, String type, String name, String folderClass, String distinguished) {
        Element p = Xml.newElement(type);
        if (folderClass != null) Xml.set(p, "FolderClass", folderClass);
        Xml.set(p, "DisplayName", name);
        store.defaultPermissions(p, type, isPublic);
        return store.addFolder(this, parent, type, p, distinguished);
    }

    public String email() {
        return email;
    }

    public String displayName() {
        return displayName;
    }

    boolean owns(String address) {
        if (isPublic || address == null) return false;
        if (email.equalsIgnoreCase(address)) return true;
        DirectoryUser u = store.users.get(email.toLowerCase());
        return u != null && u.has(address);
    }

    static String entryId(Folder f) {
        // The entry id here is just the hex of a text prefix plus the EWS id, unlike Exchange,
        // whose entry ids are binary MAPI identifiers.
        return HexFormat.of().withUpperCase().formatHex(("EntryId:" + f.id).getBytes(StandardCharsets.UTF_8));
    }

    private Folder folder(String id) {
        Folder f = store.folders.get(id);
        if (f == null) throw new IllegalArgumentException("no folder " + id);
        return f;
    }

    private Item item(String id) {
        Item it = store.items.get(id);
        if (it == null) throw new IllegalArgumentException("no item " + id);
        return it;
    }

    private static Element props(String type, String xml) {
        Element p = Xml.newElement(type);
        for (Element k : Xml.fragment(xml == null ? "" : xml)) Xml.put(p, k, false);
        return p;
    }

    // ---- folders

    /** The id of a distinguished folder: inbox, drafts, sentitems, deleteditems, calendar, msgfolderroot, root... */
    public String folderId(String distinguished) {
        synchronized (store) {
            Folder f = wellKnown.get(distinguished);
            return f == null ? null : f.id;
        }
    }

    /** Creates a folder; its type follows the class (IPF.Appointment, IPF.Contact, IPF.Task; else Folder). */
    public String addFolder(String parentId, String displayName, String folderClass) {
        synchronized (store) {
            String type = "IPF.Appointment".equals(folderClass) ? "CalendarFolder" : "IPF.Contact".equals(folderClass) ? "ContactsFolder"
                    : "IPF.Task".equals(folderClass) ? "TasksFolder" : "Folder";
            Element p = Xml.newElement(type);
            if (folderClass != null) Xml.set(p, "FolderClass", folderClass);
            Xml.set(p, "DisplayName", displayName);
            return store.ews.newFolder(folder(parentId), type, p).id;
        }
    }

    public void renameFolder(String folderId, String name) {
        synchronized (store) {
            Folder f = folder(folderId);
            Xml.set(f.props, "DisplayName", name);
            store.changed(f);
        }
    }

    public void deleteFolder(String folderId) {
        synchronized (store) {
            store.deleteFolder(folder(folderId));
        }
    }

    public List<String> folderIds(String parentId) {
        synchronized (store) {
            List<String> r = new ArrayList<>();
            for (Folder f : store.children(folder(parentId))) r.add(f.id);
            return r;
        }
    }

    /** The id of the child folder with that display name, or null. */
    public String findFolder(String parentId, String displayName) {
        synchronized (store) {
            for (Folder f : store.children(folder(parentId))) if (displayName.equals(f.name())) return f.id;
            return null;
        }
    }

    public String folderName(String folderId) {
        synchronized (store) {
            return folder(folderId).name();
        }
    }

    public String parentOf(String folderId) {
        synchronized (store) {
            return folder(folderId).parentId;
        }
    }

    /** Grants user (an address, or Default / Anonymous) a permission level (Owner, Editor, Author, Reviewer, FreeBusyTimeOnly...). */
    public void setPermission(String folderId, String user, String level) {
        synchronized (store) {
            Folder f = folder(folderId);
            Element set = Xml.kid(f.props, "PermissionSet");
            Element list = Xml.kids(set).get(0);
            boolean cal = list.getLocalName().equals("CalendarPermissions");
            for (Element p : Xml.kids(list)) {
                Element uid = Xml.kid(p, "UserId");
                if (user.equalsIgnoreCase(Xml.text(uid, "PrimarySmtpAddress")) || user.equals(Xml.text(uid, "DistinguishedUser"))) {
                    list.removeChild(p);
                }
            }
            Xml.put(list, Xml.fragment(store.permission(user, level, cal)).get(0), false);
            store.changed(f);
        }
    }

    /** The hex entry id ConvertId maps to this folder's EWS id (as an Outlook shortcut stores it). */
    public String entryIdHex(String folderId) {
        synchronized (store) {
            return entryId(folder(folderId));
        }
    }

    // ---- items

    /** A plain message (from may be null), addressed to this mailbox. */
    public String addMessage(String folderId, String from, String subject, String body) {
        String xml = Xml.el("Subject", subject) + "<t:Body BodyType=\"Text\">" + Xml.esc(body) + "</t:Body>"
                + (from == null ? "" : "<t:From>" + Ews.mailboxXml(null, from) + "</t:From>")
                + "<t:ToRecipients>" + Ews.mailboxXml(displayName, email) + "</t:ToRecipients>";
        return addItem(folderId, "Message", xml);
    }

    /**
     * An item of type (Message, MeetingRequest, CalendarItem, Contact, Task, PostItem, DistributionList) with
     * properties given as EWS elements with the t: prefix, e.g. {@code <t:Subject>Hi</t:Subject>}.
     */
    public String addItem(String folderId, String type, String propsXml) {
        synchronized (store) {
            return store.ews.create(folder(folderId), type, props(type, propsXml), null, false, null).id;
        }
    }

    /** A folder-associated (hidden) item, such as an Outlook shortcut in "Common Views". */
    public String addAssociatedItem(String folderId, String type, String propsXml) {
        synchronized (store) {
            return store.ews.create(folder(folderId), type, props(type, propsXml), null, true, null).id;
        }
    }

    /** A message made from RFC 822 text (subject, addresses, body and attachments are read from it). */
    public String addMime(String folderId, String mime) {
        synchronized (store) {
            return store.ews.create(folder(folderId), "Message", Xml.newElement("Message"),
                    mime.getBytes(StandardCharsets.ISO_8859_1), false, null).id;
        }
    }

    public String addAttachment(String itemId, String name, String contentType, byte[] content) {
        return addInlineAttachment(itemId, name, contentType, content, null);
    }

    /** A file attachment; inline when contentId is not null. */
    public String addInlineAttachment(String itemId, String name, String contentType, byte[] content, String contentId) {
        synchronized (store) {
            Att a = new Att();
            a.name = name;
            a.type = contentType;
            a.content = content;
            a.contentId = contentId;
            a.inline = contentId != null;
            Item it = item(itemId);
            store.addAtt(it, a);
            it.mime = null;
            store.changed(it, false);
            return a.id;
        }
    }

    /** An attached message (item attachment) made from RFC 822 text. */
    public String addItemAttachment(String itemId, String name, String mime) {
        synchronized (store) {
            Att a = new Att();
            a.name = name;
            a.type = "message/rfc822";
            a.item = store.ews.embedded("Message", Xml.newElement("Message"), mime.getBytes(StandardCharsets.ISO_8859_1));
            Item it = item(itemId);
            store.addAtt(it, a);
            it.mime = null;
            store.changed(it, false);
            return a.id;
        }
    }

    /** Replaces (or adds) the given t: elements of an item: a change sync and push report. */
    public void update(String itemId, String propsXml) {
        synchronized (store) {
            Item it = item(itemId);
            for (Element k : Xml.fragment(propsXml)) Xml.put(it.props, k, true);
            it.mime = null;
            store.changed(it, false);
        }
    }

    /** Makes occurrence index (1-based) of a recurring master an exception with these t: elements. */
    public void updateOccurrence(String itemId, int index, String propsXml) {
        synchronized (store) {
            Item it = item(itemId);
            Ews.checkOccurrence(it, index);
            Element ex = it.exceptions.computeIfAbsent(index, k -> Xml.newElement("CalendarItem"));
            for (Element k : Xml.fragment(propsXml)) Xml.put(ex, k, true);
            store.changed(it, false);
        }
    }

    public void setRead(String itemId, boolean read) {
        synchronized (store) {
            Item it = item(itemId);
            Xml.set(it.props, "IsRead", String.valueOf(read));
            store.changed(it, true);
        }
    }

    /** Moves an item; returns its new id. */
    public String move(String itemId, String folderId) {
        synchronized (store) {
            return store.move(item(itemId), folder(folderId)).id;
        }
    }

    public void delete(String itemId) {
        synchronized (store) {
            store.delete(item(itemId));
        }
    }

    public List<String> itemIds(String folderId) {
        synchronized (store) {
            List<String> r = new ArrayList<>();
            for (Item it : store.itemsIn(folder(folderId))) r.add(it.id);
            return r;
        }
    }

    /** The id of the first item with that subject in the folder, or null. */
    public String find(String folderId, String subject) {
        synchronized (store) {
            for (Item it : store.itemsIn(folder(folderId))) if (subject.equals(it.text("Subject"))) return it.id;
            return null;
        }
    }

    /** The text of a property (an element name such as Subject, IsRead, Start), or null. */
    public String get(String itemId, String property) {
        synchronized (store) {
            return item(itemId).text(property);
        }
    }

    public String type(String itemId) {
        synchronized (store) {
            return item(itemId).type;
        }
    }

    /** The stored properties of an item as XML. */
    public String xml(String itemId) {
        synchronized (store) {
            return Xml.toString(item(itemId).props);
        }
    }

    /** The item's MIME content (as sent, or made from its properties). */
    public byte[] mime(String itemId) {
        synchronized (store) {
            return store.ews.mimeOf(item(itemId));
        }
    }

    public List<String> attachmentIds(String itemId) {
        synchronized (store) {
            List<String> r = new ArrayList<>();
            for (Att a : item(itemId).atts) r.add(a.id);
            return r;
        }
    }

    public String attachmentName(String attachmentId) {
        synchronized (store) {
            return store.atts.get(attachmentId).name;
        }
    }

    // ---- out of office

    /** Sets the OOF state (Enabled, Disabled, Scheduled), audience (All, Known, None) and replies. */
    public void setOof(String state, String audience, String internalReply, String externalReply) {
        synchronized (store) {
            Xml.set(oof, "OofState", state);
            Xml.set(oof, "ExternalAudience", audience);
            Xml.set(Xml.kid(oof, "InternalReply"), "Message", internalReply);
            Xml.set(Xml.kid(oof, "ExternalReply"), "Message", externalReply);
        }
    }

    /** A value of the OOF settings: OofState, ExternalAudience, StartTime, EndTime, InternalReply, ExternalReply. */
    public String oof(String name) {
        synchronized (store) {
            if (name.endsWith("Reply")) return Xml.text(Xml.kid(oof, name), "Message");
            if (name.endsWith("Time")) return Xml.text(Xml.kid(oof, "Duration"), name);
            return Xml.text(oof, name);
        }
    }
}
