/*
 * Interface whose acquire and release both take a long id that names the hold.
 */
package com.brivirix.hd3.domain.model.ews;

/** Keeps the device awake while a push notification is handled. */
public interface IEWSGlobalPushWakeLock {
    void acquire(long uniqueId);

    void release(long uniqueId);
}
