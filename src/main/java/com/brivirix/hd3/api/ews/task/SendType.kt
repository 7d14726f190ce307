/*
 * Selects whether EWSSendReplyMessage creates a reply or a forward.
 */
package com.brivirix.hd3.api.ews.task

enum class SendType {
    Reply,
    Forward
}
