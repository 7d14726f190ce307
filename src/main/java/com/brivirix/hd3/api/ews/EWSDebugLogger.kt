/*
 * Declares an empty internal class that has no state or behavior.
 */
package com.brivirix.hd3.api.ews

internal class EWSDebugLogger {
}
