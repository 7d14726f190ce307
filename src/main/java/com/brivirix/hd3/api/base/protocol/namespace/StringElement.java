/*
 * Base leaf element storing one immutable string. value() gives it back as stored, null included,
 * while text() gives the empty string for null.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Leaf element holding its text as EAS carries it. */
public class StringElement extends Element {

    private final String mValue;

    public StringElement(String value) {
        mValue = value;
    }

    /** Null in gives null (child absent). */
    public static StringElement createInstance(String value) {
        return value == null ? null : new StringElement(value);
    }

    public String value() {
        return mValue;
    }

    @Override
    String text() {
        return mValue == null ? "" : mValue;
    }
}
