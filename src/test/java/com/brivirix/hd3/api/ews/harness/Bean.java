/*
 * Creates entity interfaces as JDK dynamic proxies whose getters and setters read and write one
 * property map, so tests can build accounts, messages and mailboxes without the app's
 * implementations. Bean.of stores the initial pairs and makes the proxy, Bean.values reaches back
 * from a proxy to its map so a test can change or inspect fields directly, and invoke maps each
 * call onto that map. Equality and hashing are by identity, and each entity owns its own map.
 */
package com.brivirix.hd3.api.ews.harness;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory entity of the caller: any getter/setter interface (AccountEntity, MessageEntity, ...)
 * backed by a property map. getX/isX read property "x", setX writes it; unset values read as 0,
 * false or null; default methods run as written.
 */
public final class Bean implements InvocationHandler {
    /**
     * Public and mutable: writes through Bean.values are seen by the very next getter call on the
     * entity.
     */
    public final Map<String, Object> values = new HashMap<>();

    private Bean() {
    }

    /** A new entity of the given interface with the given property/value pairs. */
    public static <T> T of(Class<T> type, Object... pairs) {
        // Pairs are read as key then value, so an odd number of arguments throws
        // ArrayIndexOutOfBoundsException and a non-String key throws ClassCastException.
        Bean bean = new Bean();
        for (int i = 0; i < pairs.length; i += 2) {
            bean.values.put((String) pairs[i], pairs[i + 1]);
        }
        // The proxy implements only the given interface, and it is loaded by that interface's
        // class loader.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, bean));
    }

    /** The property map behind an entity made by {@link #of}. */
    public static Map<String, Object> values(Object entity) {
        // Works only on proxies made by of; any other object fails in the Proxy lookup or in the
        // cast to Bean.
        return ((Bean) Proxy.getInvocationHandler(entity)).values;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String name = method.getName();
        // Default methods run first, so an interface default computed from getters sees the values
        // stored in the map.
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        if (name.equals("toString") && args == null) {
            return values.toString();
        }
        if (name.equals("hashCode") && args == null) {
            // The identity hash agrees with the identity equals below, so two entities holding
            // equal maps are still different keys.
            return System.identityHashCode(proxy);
        }
        if (name.equals("equals") && args != null && args.length == 1) {
            return proxy == args[0];
        }
        // Any one-argument method starting with "set" stores under the decapitalised rest of its
        // name, so setOofState writes "oofState".
        if (name.startsWith("set") && args != null && args.length == 1) {
            values.put(property(name.substring(3)), args[0]);
            return null;
        }
        // A method with neither prefix uses its whole name as the key, so a call such as saved()
        // reads "saved".
        String key = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
        Object value = values.get(property(key));
        Class<?> type = method.getReturnType();
        // A missing value returned through a primitive type is replaced by false, 0L, 0d or, for
        // other primitives, an Integer 0, because the proxy cannot return null there; void returns
        // null.
        if (value == null && type.isPrimitive()) {
            return type == boolean.class ? Boolean.FALSE : type == long.class ? (Object) 0L
                    : type == double.class ? (Object) 0d : type == void.class ? null : (Object) 0;
        }
        return value;
    }

    private static String property(String name) {
        // Only the first character is lowercased, so "EwsAttachmentId" becomes "ewsAttachmentId";
        // a name that is exactly "get", "set" or "is" leaves an empty string, and charAt(0) throws
        // on it.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
