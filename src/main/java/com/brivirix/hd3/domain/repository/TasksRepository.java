/*
 * Declares the task sync state kept per mailbox: change keys recorded for server ids, a comparison
 * that lets unchanged items be skipped, and the ids of deleted occurrences.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.model.ServerId;

import java.util.List;

public interface TasksRepository {
    void updateChangeKey(long mailboxId, List<ServerId> ids);

    /** True when the stored change key equals changeKey (the item can be skipped). */
    boolean isFilterSameChangeKey(long mailboxId, String uniqueId, String changeKey);

    /** Server ids of deleted task occurrences. */
    List<String> getOccurrenceDeleteItems(long mailboxKey);
}
