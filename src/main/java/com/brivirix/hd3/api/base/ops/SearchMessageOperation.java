/*
 * Takes non-null search parameters and the id of a destination mailbox, and returns an int count.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.ISearchParams;

import org.jetbrains.annotations.NotNull;

/**
 * Server side message search; returns the number of results.
 */
public interface SearchMessageOperation {
    int searchMailbox(@NotNull ISearchParams searchParams, long destMailboxId);
}
