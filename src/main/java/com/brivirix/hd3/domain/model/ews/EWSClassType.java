/*
 * Maps EWS folder class strings to local mailbox kind and user type codes, and back again.
 * ofOrNull resolves a server class string by a case-insensitive prefix match, ofMailboxKind starts
 * from a kind, and toUserType reads the type code of a constant.
 */
package com.brivirix.hd3.domain.model.ews;

/** EWS folder classes, with the local mailbox kind and type of each. */
public enum EWSClassType {
    IPFAppointment("IPF.Appointment", 2, 70),
    IPFContacts("IPF.Contact", 3, 80),
    IPFEmail("IPF.Note", 1, 1),
    IPFNotes("IPF.StickyNote", 5, 73),
    IPFTasks("IPF.Task", 4, 71),
    /**
     * The root has no class string, kind 0 and type -1, so neither ofOrNull nor ofMailboxKind ever
     * returns it.
     */
    IPFRoot(null, 0, -1);

    private final String folderClass;
    private final int kind;
    private final int userType;

    EWSClassType(String folderClass, int kind, int userType) {
        this.folderClass = folderClass;
        this.kind = kind;
        this.userType = userType;
    }

    /** The class whose name equals folderClass or prefixes it ("IPF.Note.X"), ignoring case; else null. */
    public static EWSClassType ofOrNull(String folderClass) {
        if (folderClass == null) {
            return null;
        }
        for (EWSClassType t : values()) {
            String c = t.folderClass;
            // The prefix must end at the end of the string or at a dot, so "ipf.note" and
            // "IPF.Note.SMIME" match IPFEmail but "IPF.Notes" does not.
            if (c != null && folderClass.regionMatches(true, 0, c, 0, c.length())
                    && (folderClass.length() == c.length() || folderClass.charAt(c.length()) == '.')) {
                return t;
            }
        }
        return null;
    }

    /** Inverse of MailboxEntity.getKindMailbox; null for an unknown kind. */
    public static EWSClassType ofMailboxKind(int kind) {
        for (EWSClassType t : values()) {
            // The kind != 0 test keeps IPFRoot out, so ofMailboxKind(0) returns null.
            if (t.kind == kind && kind != 0) {
                return t;
            }
        }
        return null;
    }

    /** Local mailbox type of a user folder of this class: 1 mail, 70, 71, 73, 80; -1 for the root. */
    public int toUserType() {
        return userType;
    }
}
