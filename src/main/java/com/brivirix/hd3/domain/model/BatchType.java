/*
 * The three kinds of change that a mailbox batch can carry.
 */
package com.brivirix.hd3.domain.model;

/** Kind of a queued mailbox change (MailboxRepository.applyBatch). */
public enum BatchType {
    Insert, Update, Delete
}
