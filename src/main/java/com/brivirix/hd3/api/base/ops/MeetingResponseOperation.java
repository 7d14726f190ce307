/*
 * Takes the id of the folder the meeting requests sit in and the list of responses, and returns
 * nothing to the caller.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.model.MeetingResponseInfo;

import java.util.List;

/**
 * Sends meeting responses for the given meeting requests.
 */
public interface MeetingResponseOperation {
    void execute(String folderId, List<MeetingResponseInfo> messages);
}
