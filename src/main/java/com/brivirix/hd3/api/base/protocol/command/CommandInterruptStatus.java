/*
 * Lets a long-running job poll whether its owner was stopped, interrupted or urgently stopped; the
 * urgent case reads false unless an implementation overrides the default.
 */
package com.brivirix.hd3.api.base.protocol.command;

/**
 * Lets long running work ask whether its owner was stopped or interrupted.
 */
public interface CommandInterruptStatus {
    boolean isStopped();

    boolean isInterrupted();

    /** EWSOperations overrides it; the folder hierarchy job's anonymous status keeps this default. */
    default boolean isUrgencyStop() {
        return false;
    }
}
