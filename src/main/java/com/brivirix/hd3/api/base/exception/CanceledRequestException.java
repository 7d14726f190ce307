/*
 * Extends IOException, so any code that catches IOException also catches a cancellation.
 */
package com.brivirix.hd3.api.base.exception;

import java.io.IOException;

/**
 * Thrown when a command is aborted before or while it runs.
 */
public class CanceledRequestException extends IOException {
    public CanceledRequestException(String message) {
        super(message);
    }
}
