/*
 * Checked exception for messaging failures that carries only a message text.
 */
package com.brivirix.hd3.domain.exception;

public class MessagingException extends Exception {
    public MessagingException(String message) {
        super(message);
    }
}
