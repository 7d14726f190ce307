/*
 * Wraps the decimal text of a leaf element and reads it as an int, falling back to 0 instead of
 * failing on bad text.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Leaf element whose text is a decimal number. */
public class IntegerElement extends StringElement {

    public IntegerElement(String value) {
        super(value);
    }

    public static IntegerElement createInstance(String value) {
        return value == null ? null : new IntegerElement(value);
    }

    /** The number, or 0 when the text is empty or no number. */
    public int intValue() {
        try {
            // Trimming lets " 42 " parse as 42; null text, "4.5" or a value beyond int range
            // throws and lands in the catch.
            return Integer.parseInt(value().trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
