/*
 * Boolean leaf read through IntegerElement's number.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Leaf element holding an EAS boolean ("1" / "0"). */
public class BooleanElement extends IntegerElement {

    public BooleanElement(String value) {
        super(value);
    }

    public static BooleanElement createInstance(String value) {
        return value == null ? null : new BooleanElement(value);
    }

    public boolean booleanValue() {
        // Any non-zero number counts as true, so "1" and "2" both give true.
        return intValue() != 0;
    }
}
