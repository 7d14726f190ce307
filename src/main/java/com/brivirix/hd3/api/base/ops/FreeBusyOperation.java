/*
 * Takes the addresses and both ends of the time range as nullable values, so any of them may be
 * absent when called.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.FreeBusyResult;

import org.jetbrains.annotations.Nullable;

/**
 * Free/busy query of attendees; times are RFC 3339. Returns null on failure.
 */
public interface FreeBusyOperation {
    FreeBusyResult queryFreeBusy(@Nullable String[] emailAddresses, @Nullable String startTime, @Nullable String endTime);
}
