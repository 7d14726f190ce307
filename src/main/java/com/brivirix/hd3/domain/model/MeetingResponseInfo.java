/*
 * Turns a meeting response request from the UI into the values sent over EWS, and looks up the
 * answered message to get its server id.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.repository.MessageRepository;

/** One meeting response to send over EWS. */
public class MeetingResponseInfo {
    /** EWS item id of the meeting (or series master); null if the message is unknown. */
    public String serverId;
    /** Empty for a single item, else the occurrence original start. */
    public String instanceId;
    /** 1 accept, 2 tentative, 3 decline. */
    public int response;
    public boolean doNotSendResponse;
    public String comment;

    public MeetingResponseInfo(MeetingResponseRequest req, MessageRepository repo) {
        final MessageEntity message = repo.getMessage(req.mMessageId);
        // An unknown message leaves serverId null instead of throwing, so callers must check it
        // before sending.
        serverId = message != null ? message.getServerId() : null;
        // A null instance id becomes empty, which marks a response to the whole item.
        instanceId = req.mInstanceId != null ? req.mInstanceId : "";
        response = req.mResponse;
        // Stores the negation of mSendResponse, so a request left at its default of true gives
        // false here.
        doNotSendResponse = !req.mSendResponse;
        comment = req.mComment;
    }
}
