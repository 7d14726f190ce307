/*
 * Read-only out-of-office settings: the state, separate on/off switches and reply texts for
 * internal and external senders, and start and end times as strings.
 */
package com.brivirix.hd3.domain.entity;

/** Out-of-office settings. */
public interface OOFContentEntity {
    /** A status.OofState value. */
    int getOofState();

    /** 1 on, 0 off. */
    int getExternalEnabled();

    int getInternalEnabled();

    String getExternalReplyMessage();

    String getInternalReplyMessage();

    String getStartTime();

    String getEndTime();
}
