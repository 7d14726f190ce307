/*
 * Mutable request that the UI fills in and MeetingResponseInfo reads. Only mDraftMessageId (-1)
 * and mSendResponse (true) have non-zero defaults; the other fields start at 0 or null.
 */
package com.brivirix.hd3.domain.model;

/** A meeting response from the UI. */
public class MeetingResponseRequest {
    /** Local draft of the response to delete first; -1 = none. */
    public long mDraftMessageId = -1;
    /** Local id of the meeting request (or event) message answered. */
    public long mMessageId;
    /** Occurrence original start (EAS form, DateTimeUtils.convertToEasDateTime); empty for the whole item. */
    public String mInstanceId;
    /** 1 accept, 2 tentative, 3 decline. */
    public int mResponse;
    public boolean mSendResponse = true;
    /** Response body text, nullable. */
    public String mComment;
}
