/*
 * Declares the license element as an Element subclass with no children or fields.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** RightsManagement namespace: the IRM license of a message (never produced over EWS). */
public final class RightsManagement {

    private RightsManagement() {
    }

    public static class RightsManagementLicenseElement extends Element {
    }
}
