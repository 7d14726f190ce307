/*
 * Ids (instance, collection, item) that locate the message a reply or forward answers.
 */
package com.brivirix.hd3.domain.model;

/** The message a reply or forward refers to. */
public interface OriginalMessageInfo {
    String getInstanceId();

    String getCollectionId();

    String getItemId();

    /** True for a forward, false for a reply. */
    boolean isForward();
}
