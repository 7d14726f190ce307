/*
 * CharSequence that keeps its text in a private char array copied at construction, so later
 * changes to the source sequence do not show through.
 */
package com.brivirix.hd3.domain.platform.cypher;

import java.nio.CharBuffer;

/** A secret (password, token) kept as characters rather than an interned String. */
public final class SecureString implements CharSequence {
    private final char[] chars;

    public SecureString(CharSequence value) {
        chars = new char[value.length()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = value.charAt(i);
        }
    }

    @Override
    public int length() {
        return chars.length;
    }

    @Override
    public char charAt(int index) {
        // An index out of range throws ArrayIndexOutOfBoundsException from the array access.
        return chars[index];
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // CharBuffer.wrap views the slice without copying, and the constructor then copies it into
        // a new array. Bad bounds throw IndexOutOfBoundsException from wrap.
        return new SecureString(CharBuffer.wrap(chars, start, end - start));
    }

    /** The plain text. */
    public String toInsecureString() {
        // Each call builds a new String from the array.
        return new String(chars);
    }

    /** The plain text too: callers build headers such as "Bearer " + token from it. */
    @Override
    public String toString() {
        return toInsecureString();
    }
}
