/*
 * Leaf for date-time text; null input gives null, so the tag is omitted.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Leaf element holding an EAS date-time text; callers parse it. */
public class DateTimeElement extends StringElement {

    public DateTimeElement(String value) {
        super(value);
    }

    public static DateTimeElement createInstance(String value) {
        return value == null ? null : new DateTimeElement(value);
    }
}
