/*
 * Contract of a stored mailbox (folder) row: its account, server id and parent links, name and
 * type, sync and favourite settings, permission and EWS sharing data. The statics classify raw
 * type codes, pick a calendar colour and test share flags and pseudo ids. The statics depend only
 * on their arguments, so callers can use them without a row.
 */
package com.brivirix.hd3.domain.entity;

import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;

/** A stored mailbox (folder) row, from MailboxRepository; the statics classify mailbox codes. */
public interface MailboxEntity {
    long getId();

    long getAccountKey();

    void setAccountKey(long accountKey);

    String getServerId();

    void setServerId(String serverId);

    String getParentServerId();

    void setParentServerId(String parentServerId);

    /** -1 = top level. */
    long getParentKey();

    String getDisplayName();

    void setDisplayName(String displayName);

    int getType();

    void setType(int type);

    void setColor(int color);

    /** 1 sync on, 0 off. */
    int getSyncInterval();

    void setSyncInterval(int syncInterval);

    boolean getFlagVisible();

    void setFlagVisible(boolean visible);

    NxFolderPermission getPermission();

    void setPermission(NxFolderPermission permission);

    void setEwsInfo(EWSMailboxInfo info);

    /** 1 shared folder, 2 public folder. */
    void setShareFlags(int shareFlags);

    /** 0 = not a favourite. */
    int getFavoriteFlags();

    int getSyncLookback();

    int getLastSyncLookback();

    void setLastSyncLookback(int lookback);

    /** Exists only locally for the given protocol (never deleted as stale). */
    boolean isLocalFolder(int protocolType);

    /** shareFlags == 2. */
    boolean isEWSPublicFolder();

    /** The owner's shared trash: moves into it go to the well-known Deleted Items folder. */
    boolean hasOwnerSharedTrashFlag();

    /** The account's search-results mailbox (type 8). */
    boolean isSearchFolder();

    /** 1 mail (type < 64), 2 calendar, 3 contacts, 4 tasks, 5 notes, 0 other (see EWSClassType). */
    static int getKindMailbox(int type) {
        // Example: 70 gives 2 (calendar) and 30 gives 1 (mail); 64, and any negative type not
        // listed, falls to the default and gives 0.
        switch (type) {
            case 65: case 70:
                return 2;
            case 66: case 80:
                return 3;
            case 67: case 71:
                return 4;
            case 72: case 73:
                return 5;
            default:
                return type >= 0 && type < 64 ? 1 : 0;
        }
    }

    /** A calendar colour (0xAARRGGBB) picked from (email, folderId); same inputs, same colour. */
    static int generateColor(String emailAddress, String folderId) {
        // A fixed palette of twelve ARGB colours; changing its order or length remaps the colour
        // of every existing folder.
        int[] palette = {0xFF4285F4, 0xFFDB4437, 0xFFF4B400, 0xFF0F9D58, 0xFFAB47BC, 0xFF00ACC1,
                0xFFFF7043, 0xFF9E9D24, 0xFF5C6BC0, 0xFFF06292, 0xFF00796B, 0xFF8D6E63};
        // floorMod keeps the index in 0..11 even for a negative hashCode, where % would give a
        // negative index and throw. The "\n" separator keeps ("ab","c") and ("a","bc") apart.
        // String concatenation turns a null argument into "null" instead of throwing.
        return palette[Math.floorMod((emailAddress + "\n" + folderId).hashCode(), palette.length)];
    }

    /** Shared (1) or public (2) folder share flags. */
    static boolean isSharedCalendar(int shareFlags) {
        // Any non-zero value counts as shared, not only 1 or 2.
        return shareFlags != 0;
    }

    /** The app's combined-view pseudo mailbox ids are negative; -1 means no mailbox. */
    static boolean isVirtualMailbox(long mailboxId) {
        // Strictly below -1, so -1 (no mailbox), 0 and real row ids give false, and -2 gives true.
        return mailboxId < -1;
    }
}
