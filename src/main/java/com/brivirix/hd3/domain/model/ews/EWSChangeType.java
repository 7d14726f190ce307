/*
 * Kinds of item change: create, update, delete, or a change to the read flag only.
 */
package com.brivirix.hd3.domain.model.ews;

public enum EWSChangeType {
    Create, Update, Delete, ReadFlagChange
}
