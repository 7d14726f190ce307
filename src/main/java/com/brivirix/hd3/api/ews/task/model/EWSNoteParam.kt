/*
 * Builds a note as an EmailMessage, either new or the passed existing item, and returns it. The
 * subject is copied only when present. The item class, the body with its body type, and the
 * categories are always overwritten, so a reused item loses any categories it had when categories
 * is null.
 */
package com.brivirix.hd3.api.ews.task.model

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.BodyType
import microsoft.exchange.webservices.data.core.service.item.EmailMessage
import microsoft.exchange.webservices.data.core.service.item.Item
import microsoft.exchange.webservices.data.property.complex.MessageBody

/**
 * Builds a note as an EmailMessage item with the sticky-note item class.
 */
internal class EWSNoteParam : EWSItemParam() {

    override fun toBuild(service: ExchangeService, baseItem: Item?): Item? {
        val note: EmailMessage
        note = if (baseItem == null) {
            EmailMessage(service)
        } else {
            baseItem as EmailMessage
        }

        val subjectParam = subject
        if (subjectParam != null) {
            note.subject = subjectParam
        }
        val bodyParam: String = getBody()
        val bodyTypeParam: BodyType = getBodyType()

        // The item class is set on every call, so a reused message also becomes a note.
        note.setItemClass("IPM.StickyNote")
        note.body = MessageBody(bodyTypeParam, bodyParam)
        note.categories = categories
        return note
    }
}
