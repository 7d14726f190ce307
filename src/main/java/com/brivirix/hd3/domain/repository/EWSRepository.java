/*
 * EWS availability storage: clearing a mailbox's stored free/busy items, and giving the time
 * window for availability lookups.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.Date;

import kotlin.Pair;

public interface EWSRepository {
    /** Drops the stored free/busy items of the mailbox. */
    void clearEWSItems(MailboxEntity mailbox);

    /** (start, end). */
    Pair<Date, Date> getUserAvailabilityTimeWindow();
}
