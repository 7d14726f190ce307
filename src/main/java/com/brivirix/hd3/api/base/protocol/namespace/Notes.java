/*
 * Supplies the Notes category elements. A CategoriesElement holds an array of CategoryElement,
 * each one a string leaf whose createInstance turns a null name into null rather than an element.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** Notes namespace: categories. */
public final class Notes {

    private Notes() {
    }

    public static class CategoriesElement extends Element {
        public CategoryElement[] mCategory;

        public static CategoriesElement createInstance(CategoryElement[] categories) {
            CategoriesElement e = new CategoriesElement();
            // The array is kept as given, without copying or dropping null entries.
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
}
