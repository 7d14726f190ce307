/*
 * Has the same signatures as SendMailDelegate's public methods: performSync sends or schedules,
 * performDelaySync runs the delayed send, and sendMail sends one message.
 */
package com.brivirix.hd3.api.base.ops;

/**
 * Sends the outbox, delayed and single messages.
 */
public interface SendMessageOperation {
    void performDelaySync(boolean needStop);

    int performSync(boolean isDeleteChanged);

    int sendMail(long messageId, boolean checkMessageInfo);
}
