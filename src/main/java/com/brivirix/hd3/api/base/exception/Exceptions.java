/*
 * Groups three checked exception types, each with a plain constructor and a message constructor.
 * Because they are checked rather than runtime exceptions, any job method that throws them must
 * declare or catch them.
 */
package com.brivirix.hd3.api.base.exception;

/**
 * Checked exceptions shared by the jobs.
 */
public final class Exceptions {
    private Exceptions() {
    }

    /** The local storage cannot be used yet. */
    public static class StorageNotReadyException extends Exception {
        public StorageNotReadyException() {
        }

        public StorageNotReadyException(String message) {
            super(message);
        }
    }

    /** The local storage is almost full. */
    public static class StorageLowException extends Exception {
        public StorageLowException() {
        }

        public StorageLowException(String message) {
            super(message);
        }
    }

    /** The job cannot be built for the given input. */
    public static class UnSupportedJobException extends Exception {
        public UnSupportedJobException() {
        }

        public UnSupportedJobException(String message) {
            super(message);
        }
    }
}
