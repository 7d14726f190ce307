/*
 * One calendar folder type with a fixed int code that getValue returns.
 */
package com.brivirix.hd3.domain.status;

/** Calendar-store folder types. */
public enum FolderTypes {
    USER_CREATED_CALENDAR(1);

    private final int value;

    FolderTypes(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
