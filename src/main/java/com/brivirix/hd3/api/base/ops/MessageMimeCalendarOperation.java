/*
 * A single call per meeting message, whose int result reports how the fetch went.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

/**
 * Fetches the calendar MIME of a meeting message; returns a status code.
 */
public interface MessageMimeCalendarOperation {
    int performSync(MessageEntity message);
}
