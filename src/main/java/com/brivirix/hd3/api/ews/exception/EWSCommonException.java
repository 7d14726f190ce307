/*
 * Exception for EWS job failures that carries an integer status code alongside its cause. A code
 * is either given directly, with the message wrapped in an IOException as the cause, or derived by
 * handleException from the message and exception. The static single-argument handleException maps
 * exception messages to codes by keyword.
 */
package com.brivirix.hd3.api.ews.exception;

import android.content.Context;

import com.brivirix.hd3.domain.exception.JobCommonException;

import java.io.IOException;

public class EWSCommonException extends JobCommonException {
    private int mStatusCode = 0;

    public EWSCommonException(String errMessage, int statusCode) {
        super("EWSCommonException", new IOException(errMessage));
        mStatusCode = statusCode;
    }

    public EWSCommonException(String message, Exception throwable) {
        super("EWSCommonException", throwable);
        mStatusCode = handleException(message, throwable);
    }

    public EWSCommonException(Context context, String message, Exception throwable) {
        super("EWSCommonException", throwable);
        mStatusCode = handleException(message, throwable);
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    public boolean isNetworkError() {
        return false;
    }

    public boolean isCausedByReadTimeout() {
        return false;
    }

    public static int handleException(String message, Exception throwable) {
        return 65632;
    }

    /**
     * Matching is case-insensitive, and the keyword pairs are checked in order with the first
     * match winning. A null throwable or message falls back to 65632. For example, "Folder NOT
     * found" gives 131093, and "Unauthorized (401)" gives 65633.
     */
    public static int handleException(Exception throwable) {
        String msg = throwable != null && throwable.getMessage() != null ? throwable.getMessage() : "";
        msg = msg.toLowerCase();
        int statusCode = 65632;

        if (msg.contains("folder") && msg.contains("not") && msg.contains("found")) {
            statusCode = 131093;
        } else if (msg.contains("access") && msg.contains("denied")) {
            statusCode = 65561;
        } else if (msg.contains("unauthorized") && msg.contains("(401)")) {
            statusCode = 65633;
        }

        return statusCode;
    }

}
