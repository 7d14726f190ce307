/*
 * Outcome of an EWS task: a numeric error code and any caught exception.
 */
package com.brivirix.hd3.api.ews.task

interface EWSTaskResult {
    var errorCode: Int
    var exception: Exception?
}
