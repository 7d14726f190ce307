/*
 * A single call per message; its int result is the status of the header fetch.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * Fetches the headers of a message; returns a status code.
 */
public interface MessageHeaderFetchOperation {
    int performSync(MessageEntity message);
}
