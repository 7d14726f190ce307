/*
 * Holder that cannot be instantiated, for SyncMode: up sync, down sync, or availability.
 */
package com.brivirix.hd3.domain.model.ews;

public final class EWSSync {
    private EWSSync() {
    }

    public enum SyncMode {
        UpSync, DownSync, Availability
    }
}
