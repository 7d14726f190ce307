/*
 * Follow-up flag states with the integer code of each; of() finds a state by a linear scan of the
 * constants.
 */
package com.brivirix.hd3.domain.model.ews;

/** Follow-up flag status (PidTagFlagStatus / EAS Flag Status). */
public enum EWSFlagStatus {
    None(0), Completed(1), Flagged(2);

    private final int value;

    EWSFlagStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** null for an unknown value. */
    public static EWSFlagStatus of(int value) {
        for (EWSFlagStatus s : values()) {
            if (s.value == value) {
                return s;
            }
        }
        // Any code other than 0, 1 or 2 lands here, so callers must handle a missing status.
        return null;
    }
}
