/*
 * Stores account photos and hands back the key that refers to each one.
 */
package com.brivirix.hd3.domain.manager;

public interface PhotoManager {
    /** Stores a base64 photo for the address and returns its picture key. */
    String updateAccountPhoto(String emailAddress, String photo, boolean b);
}
