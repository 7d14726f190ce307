/*
 * One call per message; fullFetch chooses between the whole body and a partial one, and the
 * message must not be null.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.domain.entity.MessageEntity;

import org.jetbrains.annotations.NotNull;

/**
 * Fetches the body of a message (whole or partial); returns a status code.
 */
public interface MessageBodyFetchOperation {
    int performSync(@NotNull MessageEntity message, boolean fullFetch);
}
