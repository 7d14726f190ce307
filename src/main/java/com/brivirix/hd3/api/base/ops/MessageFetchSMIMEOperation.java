/*
 * A single call that takes the message and returns an int status to the caller.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * Fetches the raw S/MIME content of a message; returns a status code.
 */
public interface MessageFetchSMIMEOperation {
    int performSync(MessageEntity message);
}
