/*
 * Pairs a command's label with its run and disconnect limits.
 */
package com.brivirix.hd3.api.base.protocol.command;

/**
 * Name and timeouts (milliseconds) of a command.
 */
public interface CommandTimeout {
    String description();

    int timeout();

    int disconnectTimeout();
}
