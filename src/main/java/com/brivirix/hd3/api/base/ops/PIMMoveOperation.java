/*
 * upsync takes a limit on how many items one call sends, and never returns null.
 */
package com.brivirix.hd3.api.base.ops;

import org.jetbrains.annotations.NotNull;

import java.util.Set;

/**
 * Sends pending PIM item moves to the server; returns the ids handled.
 */
public interface PIMMoveOperation {
    @NotNull
    Set<Long> upsync(int limit);
}
