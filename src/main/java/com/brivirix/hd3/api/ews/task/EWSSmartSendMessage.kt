/*
 * Adds each address in an array, with its display name, to an EWS recipient collection; a null
 * array adds nothing.
 */
package com.brivirix.hd3.api.ews.task

import com.brivirix.hd3.domain.utils.mime.mail.Address

import microsoft.exchange.webservices.data.property.complex.EmailAddressCollection

fun EmailAddressCollection.addAddresses(addresses: Array<Address>?) {
    if (addresses == null) {
        return
    }
    addresses.forEach {
        add(it.personal, it.address)
    }
}
