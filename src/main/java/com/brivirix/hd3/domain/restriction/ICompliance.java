/*
 * Supplies one compliance value that callers read: an EWS URL that must be used.
 */
package com.brivirix.hd3.domain.restriction;

public interface ICompliance {
    /** Compliance-forced EWS URL; blank = none. */
    String getEwsUrl();
}
