/*
 * Gives every namespace element attributes and a reflective, XML-like toString(). render reads the
 * public instance fields of the concrete class and its superclasses up to Element, and skips null
 * values. It recurses into child elements and writes other values through their string form. Leaf
 * subclasses stop the recursion by returning non-null from text().
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the EAS element trees. The children of an element are the public mXxx fields of its
 * class (an element, an array or list of elements, or a plain value); the tag of a child is its
 * field name without the "m". Attributes are kept here. toString() renders the tree XML-like.
 */
public abstract class Element {

    private List<Attribute> mAttributes;

    /** Returns the attribute with that name, or null. */
    public Attribute getAttribute(String name) {
        if (mAttributes != null) {
            for (Attribute a : mAttributes) {
                if (a.mName.equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    public void setAttribute(String name, String value) {
        if (mAttributes == null) {
            mAttributes = new ArrayList<>();
        }
        // Setting an existing name replaces it, and the new entry goes to the end, so the
        // attribute moves to the last place in the output.
        mAttributes.removeIf(a -> a.mName.equals(name));
        mAttributes.add(new Attribute(name, value));
    }

    /** Text content of a leaf; null for an element with children. */
    String text() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        String tag = getClass().getSimpleName();
        // The root tag drops a trailing "Element" from the simple class name, so FolderSyncElement
        // renders as <FolderSync>; child tags come from field names instead.
        render(sb, tag.endsWith("Element") ? tag.substring(0, tag.length() - 7) : tag, 0);
        return sb.toString();
    }

    void render(StringBuilder sb, String tag, int depth) {
        indent(sb, depth).append('<').append(tag);
        if (mAttributes != null) {
            for (Attribute a : mAttributes) {
                sb.append(' ').append(a.mName).append("=\"").append(a.mValue).append('"');
            }
        }
        String text = text();
        // Leaves print their text inline and never look at their fields.
        if (text != null) {
            sb.append('>').append(text).append("</").append(tag).append(">\n");
            return;
        }
        // Remembers where ">\n" starts so an element without non-null children can be rewritten as
        // a self-closing "<Tag/>".
        int start = sb.length();
        sb.append(">\n");
        boolean empty = true;
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != Element.class; c = c.getSuperclass()) {
            int at = 0;
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (Modifier.isPublic(mod) && !Modifier.isStatic(mod)) {
                    // The index restarts at 0 for each class while walking up the hierarchy, so a
                    // superclass's fields are inserted ahead of the subclass's. Within one class
                    // they keep getDeclaredFields order.
                    fields.add(at++, f);
                }
            }
        }
        for (Field f : fields) {
            Object value;
            try {
                value = f.get(this);
            } catch (IllegalAccessException e) {
                // A field that cannot be read is skipped rather than failing the whole render.
                continue;
            }
            if (value == null) {
                continue;
            }
            String name = f.getName().startsWith("m") ? f.getName().substring(1) : f.getName();
            if (value instanceof Object[]) {
                for (Object o : (Object[]) value) {
                    renderChild(sb, name, o, depth + 1);
                }
            } else if (value instanceof Iterable) {
                for (Object o : (Iterable<?>) value) {
                    renderChild(sb, name, o, depth + 1);
                }
            } else {
                renderChild(sb, name, value, depth + 1);
            }
            // A non-null but empty array or list still counts, so an empty mAttachment renders an
            // open and a close tag with nothing between.
            empty = false;
        }
        if (empty) {
            sb.setLength(start);
            sb.append("/>\n");
        } else {
            indent(sb, depth).append("</").append(tag).append(">\n");
        }
    }

    private static void renderChild(StringBuilder sb, String tag, Object value, int depth) {
        if (value instanceof Element) {
            ((Element) value).render(sb, tag, depth);
        } else if (value != null) {
            // Values that are not elements, such as Integer or domain objects, go in through
            // append(Object), which means their toString().
            indent(sb, depth).append('<').append(tag).append('>').append(value)
                    .append("</").append(tag).append(">\n");
        }
    }

    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append("  ");
        }
        return sb;
    }

    public static final class Attribute {
        public final String mName;
        public final String mValue;

        public Attribute(String name, String value) {
            mName = name;
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }
    }
}
