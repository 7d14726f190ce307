/*
 * Read-only view of one server search request: paging by offset and limit, the filter text, the
 * target mailbox, and a date window.
 */
package com.brivirix.hd3.domain.model;

import java.util.Date;

/** An online (server) search request. */
public interface ISearchParams {
    /** 0 = new search. */
    int getOffset();

    int getLimit();

    String getFilter();

    long getMailboxId();

    boolean getIncludeChildren();

    String getUUID();

    Date getStartDate();

    Date getEndDate();

    boolean getEntireMailbox();
}
