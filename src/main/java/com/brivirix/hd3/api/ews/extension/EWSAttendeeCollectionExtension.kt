/*
 * Kotlin extensions that snapshot an attendee collection into plain Attendee objects and add such
 * a list back, for example to refill a cleared collection.
 */
package com.brivirix.hd3.api.ews.extension

import microsoft.exchange.webservices.data.property.complex.Attendee
import microsoft.exchange.webservices.data.property.complex.AttendeeCollection

/** A detached copy of the attendees, still valid after the collection is cleared. */
fun AttendeeCollection.copy(): List<Attendee> = items.map { Attendee(it.name, it.address, it.routingType) }

fun AttendeeCollection.addAll(attendees: List<Attendee>) {
    attendees.forEach { add(it) }
}
