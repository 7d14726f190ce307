/*
 * Groups messages into conversations by setting ids on the given entities, which the caller then
 * saves.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.MessageEntity;

import java.util.List;

public interface IConversationIdGenerator {
    /** Assigns conversation ids in place, before the messages are saved. */
    void generate(List<MessageEntity> messages);
}
