/*
 * Gives each out-of-office state a fixed int code, which getValue returns for storage.
 */
package com.brivirix.hd3.domain.status;

/** Out-of-office state as stored by the app (EAS Settings OofState values). */
public enum OofState {
    DISABLED(0), GLOBAL(1), TIME_BASED(2);

    private final int value;

    OofState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
