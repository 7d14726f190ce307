/*
 * Lists shared-mailbox capabilities and packs a set of them into an int with toFlag. Each
 * constant's bit comes from its ordinal, so reordering constants changes the meaning of stored
 * flags.
 */
package com.brivirix.hd3.domain.status;

import java.util.Set;

/** What the owner may do with a shared mailbox; stored as AccountEntity.ewsFlags. */
public enum EWSCapability {
    /** The owner may send as the mailbox. */
    SEND_MAIL,
    /** The owner has CreateHierarchy on the mailbox root. */
    CREATE_ROOT_SUBFOLDER;

    /** One bit per constant (1 << ordinal); empty gives 0. */
    public static int toFlag(Set<EWSCapability> capabilities) {
        int flags = 0;
        if (capabilities != null) {
            for (EWSCapability c : capabilities) {
                // Example: both constants give 1 | 2 = 3.
                flags |= 1 << c.ordinal();
            }
        }
        return flags;
    }
}
