/*
 * Defines the only two ResolveRecipients status values as shared constants. The private
 * constructor keeps any other value from being made, so statuses can be compared by identity.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** ResolveRecipients namespace: its status values. */
public final class ResolveRecipients {

    private ResolveRecipients() {
    }

    /** ResolveRecipients status (MS-ASCMD): 1 success, 6 server error. */
    public static class StatusElement extends EnumerationElement {
        public static final StatusElement SUCCESS = new StatusElement("1");
        public static final StatusElement SERVER_ERROR = new StatusElement("6");

        private StatusElement(String value) {
            super(value);
        }
    }
}
