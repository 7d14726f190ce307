/*
 * Numeric enumeration leaf; pick lets subclasses map text to their shared constants.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/**
 * Leaf element holding one value of an EAS enumeration: value() is the numeric string,
 * enumValue() the number. Subclasses with constants return them from their factories.
 */
public class EnumerationElement extends IntegerElement {

    public EnumerationElement(String value) {
        super(value);
    }

    public static EnumerationElement createInstance(String value) {
        return value == null ? null : new EnumerationElement(value);
    }

    public int enumValue() {
        return intValue();
    }

    /** The constant whose value is value; null when value is null or no constant has it. */
    @SafeVarargs
    protected static <T extends StringElement> T pick(String value, T... constants) {
        // Returns the first constant whose value() matches; with no constants passed the result is
        // null.
        if (value != null) {
            for (T c : constants) {
                // Only the input is trimmed, so " 3 " matches a constant "3".
                if (c.value().equals(value.trim())) {
                    return c;
                }
            }
        }
        return null;
    }
}
