/*
 * Shared calendar lookups: filtering EWS folder items against shared mailbox ids, and finding the
 * owner address of a shared calendar.
 */
package com.brivirix.hd3.domain.repository;

import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.EWSFolderItem;

import java.util.List;
import java.util.Map;

public interface CalendarRepository {
    List<EWSFolderItem> filterSharedFolderItem(Map<String, EWSFolderItem> items, List<Long> sharedMailboxIds);

    /** Owner address of a shared calendar, nullable. */
    String getShareEmailAddress(MailboxEntity mailbox);
}
