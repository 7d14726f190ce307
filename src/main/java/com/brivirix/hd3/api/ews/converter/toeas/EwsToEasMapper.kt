/*
 * Turns EWS addresses and dates into nullable strings for the EAS side; a null input gives null.
 */
package com.brivirix.hd3.api.ews.converter.toeas

import com.brivirix.hd3.domain.utils.DateTimeUtils
import com.brivirix.hd3.domain.utils.mime.mail.Address

import java.util.Date

import microsoft.exchange.webservices.data.property.complex.EmailAddress

internal fun convertToEmailString(emailAddress: EmailAddress?): String? {
    return emailAddress?.let {
        // An address that has a name but no address still gives null.
        if (it.address != null) {
            val name = it.name
            Address(it.address, name).toString()
        } else {
            null
        }
    }
}

/**
 * Converter.
 */
internal fun dateToString(date: Date?): String? {
    return date?.let {
        // Only the epoch milliseconds of the Date are passed on.
        DateTimeUtils.convertToEasDateTime3339(it.time)
    }
}
