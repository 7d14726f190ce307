/*
 * Immutable pair of display name and address. The parse helper converts the MIME parser's results
 * into this type and keeps their order.
 */
package com.brivirix.hd3.domain.entity.values;

/** A parsed e-mail address (display name and address). */
public class Address {
    private final String name;
    private final String address;

    public Address(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    /** RFC 822 list as parsed by mime.mail.Address.parse; null when no address parses. */
    public static Address[] parse(String list) {
        // Both classes are named Address, so the parser's class is fully qualified here.
        com.brivirix.hd3.domain.utils.mime.mail.Address[] parsed =
                com.brivirix.hd3.domain.utils.mime.mail.Address.parse(list);
        // An empty parse result becomes null rather than an empty array, so callers must check for
        // null.
        if (parsed.length == 0) {
            return null;
        }
        Address[] out = new Address[parsed.length];
        for (int i = 0; i < parsed.length; i++) {
            out[i] = new Address(parsed[i].getPersonal(), parsed[i].getAddress());
        }
        return out;
    }
}
