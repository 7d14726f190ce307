package com.brivirix.hd3.api.base.protocol.command;

/**
 * Lets long running work ask whether its owner was stopped or interrupted.
 */
public interface CommandInterruptStatus {
    boolean isStopped();

    boolean isInterrupted();
}
