package com.brivirix.hd3.api.ews.task.model

import com.brivirix.hd3.domain.entity.values.Address

import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.EmailAddressDictionary
import microsoft.exchange.webservices.data.property.complex.ImAddressDictionary
import microsoft.exchange.webservices.data.property.complex.PhoneNumberDictionary
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressDictionary
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry

internal fun PhysicalAddressDictionary.updateContactAddress(
    isAdd: Boolean,
    key: PhysicalAddressKey,
    addrCity: String?,
    addrCountry: String?,
    addrPostalCode: String?,
    addrState: String?,
    addrStreet: String?
) {
    // When every part is blank there is nothing to write: an add skips the entry, while an update
    // removes the stored one.
    if (addrCity.isNullOrBlank() &&
        addrCountry.isNullOrBlank() &&
        addrPostalCode.isNullOrBlank() &&
        addrState.isNullOrBlank() &&
        addrStreet.isNullOrBlank()
    ) {
        if (!isAdd) {
            setPhysicalAddress(key, null)
        }
        return
    }

    val home = getOrCreateAddressEntry(key)
    // Only null parts leave the stored value untouched; a blank but non-null part still overwrites
    // it.
    if (addrCity != null) {
        home.city = addrCity
    }
    if (addrCountry != null) {
        home.countryOrRegion = addrCountry
    }
    if (addrPostalCode != null) {
        home.postalCode = addrPostalCode
    }
    if (addrState != null) {
        home.state = addrState
    }
    if (addrStreet != null) {
        home.street = addrStreet
    }
}

internal fun EmailAddressDictionary.updateEmailAddress(
    isAdd: Boolean,
    key: EmailAddressKey,
    value: String?
) {
    // A blank or unparseable value becomes null, and only the first parsed address is kept.
    val email = if (value.isNullOrBlank()) null else {
        val parsed = Address.parse(value)
        if (parsed != null) {
            EmailAddress(parsed[0].name, parsed[0].address)
        } else {
            null
        }
    }
    // An add never writes null, but an update does, which clears the entry.
    if (isAdd) {
        if (email != null) {
            setEmailAddress(key, email)
        }
    } else {
        setEmailAddress(key, email)
    }
}

internal fun ImAddressDictionary.updateImAddress(
    isAdd: Boolean,
    key: ImAddressKey,
    value: String?
) {
    // An add skips blank values, while an update passes null or blank through to clear the stored
    // IM address.
    if (isAdd) {
        if (!value.isNullOrBlank()) {
            setImAddressKey(key, value)
        }
    } else {
        setImAddressKey(key, value)
    }
}

internal fun PhoneNumberDictionary.updatePhoneNumber(
    isAdd: Boolean,
    key: PhoneNumberKey,
    value: String?
) {
    // An add skips blank numbers, while an update passes null or blank through to clear the stored
    // number.
    if (isAdd) {
        if (!value.isNullOrBlank()) {
            setPhoneNumber(key, value)
        }
    } else {
        setPhoneNumber(key, value)
    }
}

/**
 * The new entry is stored in the dictionary before it is returned, so field changes made on it are
 * kept.
 */
private fun PhysicalAddressDictionary.getOrCreateAddressEntry(key: PhysicalAddressKey): PhysicalAddressEntry {
    var entry = getPhysicalAddress(key)
    if (entry == null) {
        entry = PhysicalAddressEntry()
        setPhysicalAddress(key, entry)
    }
    return entry
}
