/*
 * Static helper that builds the exception for branches treated as unreachable; callers throw the
 * value it returns.
 */
package com.brivirix.hd3.domain.debug;

public final class NPDebug {
    private NPDebug() {
    }

    /** Returns (does not throw) the exception for an unreachable branch: {@code throw NPDebug.shouldNotBeHere();} */
    public static RuntimeException shouldNotBeHere() {
        return new IllegalStateException("should not be here");
    }
}
