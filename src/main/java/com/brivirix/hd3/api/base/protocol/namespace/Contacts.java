/*
 * Builds the Contacts children: category and child name lists and the contact picture. Name leaves
 * follow the same rule as elsewhere, where null text gives null. The picture is kept as base64
 * text. It is decoded only when bytes() is called, and its rendering prints the text length in
 * place of the data.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.Base64;

/** Contacts namespace: categories, children and picture. */
public final class Contacts {

    private Contacts() {
    }

    public static class CategoriesElement extends Element {
        public CategoryElement[] mCategory;

        public static CategoriesElement createInstance(CategoryElement[] categories) {
            CategoriesElement e = new CategoriesElement();
            e.mCategory = categories;
            return e;
        }
    }

    public static class CategoryElement extends StringElement {
        public CategoryElement(String value) {
            super(value);
        }

        public static CategoryElement createInstance(String name) {
            return name == null ? null : new CategoryElement(name);
        }
    }

    public static class ChildrenElement extends Element {
        public ChildElement[] mChild;

        public static ChildrenElement createInstance(ChildElement[] children) {
            ChildrenElement e = new ChildrenElement();
            e.mChild = children;
            return e;
        }
    }

    public static class ChildElement extends StringElement {
        public ChildElement(String value) {
            super(value);
        }

        public static ChildElement createInstance(String name) {
            return name == null ? null : new ChildElement(name);
        }
    }

    /** The contact picture as base64 text. */
    public static class PictureElement extends StringElement {
        public PictureElement(String base64) {
            super(base64);
        }

        public static PictureElement createInstance(String base64) {
            return base64 == null ? null : new PictureElement(base64);
        }

        /** The decoded picture; null when the text is no base64. */
        public byte[] bytes() {
            try {
                // The MIME decoder skips line breaks in the text, so wrapped base64 decodes as
                // well; a new array is decoded on every call.
                return Base64.getMimeDecoder().decode(value());
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        @Override
        String text() {
            // Keeps toString() short; a 4000-character picture renders as <Picture>(4000 base64
            // chars)</Picture>.
            return "(" + value().length() + " base64 chars)";
        }
    }
}
