/*
 * A checked exception used as a second return path: it signals success, not failure, and hands
 * back the already-saved item through getItem.
 */
package com.brivirix.hd3.api.ews.exception;

import microsoft.exchange.webservices.data.core.service.item.Item;

/**
 * Thrown by an item builder that already created the item on the server and updated it, so the
 * caller must not create it again and reports the carried item as added.
 */
public class EWSAddAndUpdateException extends Exception {
    public static final long serialVersionUID = -1L;
    private final Item mItem;

    public EWSAddAndUpdateException(Item item) {
        super("item added and updated");
        mItem = item;
    }

    public Item getItem() {
        return mItem;
    }
}
