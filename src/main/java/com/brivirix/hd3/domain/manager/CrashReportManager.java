/*
 * Declares no methods; it serves only as a type.
 */
package com.brivirix.hd3.domain.manager;

public interface CrashReportManager {
}
