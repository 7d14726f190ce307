/*
 * Fills an EWS Contact, either a new one or the passed existing item, from a flat set of nullable
 * text fields, then returns that same Contact. The top-level extensions apply one dictionary slot
 * or address at a time, and the private helpers in the class apply one scalar or extended
 * property. All of them share one rule driven by isAddMode: an add writes only values that are
 * present, while an update also clears slots whose value is missing. isAddMode is fixed at
 * construction, so a single instance cannot mix both behaviours.
 */
package com.brivirix.hd3.api.ews.task.model

import com.brivirix.hd3.api.ews.contactSuffixPropDef
import com.brivirix.hd3.api.ews.contactTitlePropDef
import com.brivirix.hd3.api.ews.contactYomiCompanyNamePropDef
import com.brivirix.hd3.api.ews.contactYomiFirstNamePropDef
import com.brivirix.hd3.api.ews.contactYomiLastNamePropDef
import com.brivirix.hd3.domain.entity.values.Address
import com.brivirix.hd3.domain.utils.DateTimeUtils

import java.util.Date

import microsoft.exchange.webservices.data.core.ExchangeService
import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.core.service.item.Contact
import microsoft.exchange.webservices.data.core.service.item.Item
import microsoft.exchange.webservices.data.property.complex.EmailAddress
import microsoft.exchange.webservices.data.property.complex.EmailAddressDictionary
import microsoft.exchange.webservices.data.property.complex.ImAddressDictionary
import microsoft.exchange.webservices.data.property.complex.PhoneNumberDictionary
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressDictionary
import microsoft.exchange.webservices.data.property.complex.MessageBody
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry
import microsoft.exchange.webservices.data.property.complex.StringList
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition

/**
 * The five parts are handled as one entry. When every part is null or blank, an update removes the
 * whole entry for the key and an add does nothing. Otherwise only the non-null parts are written,
 * so on an update a null part keeps its stored value. A part that is "" but not null is still
 * written if another part has text. Example: city "Paris" with the rest null creates the entry if
 * it is missing and sets only city.
 */
internal fun PhysicalAddressDictionary.updateContactAddress(
    isAdd: Boolean,
    key: PhysicalAddressKey,
    addrCity: String?,
    addrCountry: String?,
    addrPostalCode: String?,
    addrState: String?,
    addrStreet: String?
) {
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

    // The entry must exist in the dictionary before its parts are set, so that the edits below
    // land on the contact.
    val home = getOrCreateAddressEntry(key)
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

/**
 * Only the first address that Address.parse returns is kept, with its display name. When the text
 * is blank or parse gives null, email is null.
 */
internal fun EmailAddressDictionary.updateEmailAddress(
    isAdd: Boolean,
    key: EmailAddressKey,
    value: String?
) {
    val email = if (value.isNullOrBlank()) null else {
        val parsed = Address.parse(value)
        if (parsed != null) {
            EmailAddress(parsed[0].name, parsed[0].address)
        } else {
            null
        }
    }
    // On an add, a missing or unparsable address leaves the slot untouched. On an update, the null
    // clears the slot.
    if (isAdd) {
        if (email != null) {
            setEmailAddress(key, email)
        }
    } else {
        setEmailAddress(key, email)
    }
}

/**
 * On an add, only non-blank text is written. On an update, the value is written as given, whether
 * it is null, blank or text.
 */
internal fun ImAddressDictionary.updateImAddress(
    isAdd: Boolean,
    key: ImAddressKey,
    value: String?
) {
    if (isAdd) {
        if (!value.isNullOrBlank()) {
            setImAddressKey(key, value)
        }
    } else {
        setImAddressKey(key, value)
    }
}

/**
 * This follows the same add and update rule as updateImAddress.
 */
internal fun PhoneNumberDictionary.updatePhoneNumber(
    isAdd: Boolean,
    key: PhoneNumberKey,
    value: String?
) {
    if (isAdd) {
        if (!value.isNullOrBlank()) {
            setPhoneNumber(key, value)
        }
    } else {
        setPhoneNumber(key, value)
    }
}

/**
 * Returns the stored entry for key, or first registers a new empty entry under that key so that
 * later edits to it reach the contact.
 */
private fun PhysicalAddressDictionary.getOrCreateAddressEntry(key: PhysicalAddressKey): PhysicalAddressEntry {
    var entry = getPhysicalAddress(key)
    if (entry == null) {
        entry = PhysicalAddressEntry()
        setPhysicalAddress(key, entry)
    }
    return entry
}

/**
 * Contact changes to apply to an EWS Contact. A null value was not sent: an add leaves it out, an
 * update clears the stored value (like the dictionary helpers above).
 */
class EWSContactParam(val isAddMode: Boolean) : EWSItemParam() {
    var accountName: String? = null
    var assistantName: String? = null
    var assistantPhoneNumber: String? = null
    var anniversary: String? = null
    var birthday: String? = null
    var businessPhoneNumber: String? = null
    var business2PhoneNumber: String? = null
    var businessFaxNumber: String? = null
    var homePhoneNumber: String? = null
    var home2PhoneNumber: String? = null
    var homeFaxNumber: String? = null
    var businessAddressCity: String? = null
    var businessAddressCountry: String? = null
    var businessAddressPostalCode: String? = null
    var businessAddressState: String? = null
    var businessAddressStreet: String? = null
    var homeAddressCity: String? = null
    var homeAddressCountry: String? = null
    var homeAddressPostalCode: String? = null
    var homeAddressState: String? = null
    var homeAddressStreet: String? = null
    var otherAddressCity: String? = null
    var otherAddressCountry: String? = null
    var otherAddressPostalCode: String? = null
    var otherAddressState: String? = null
    var otherAddressStreet: String? = null
    var mobilePhoneNumber: String? = null
    var carPhoneNumber: String? = null
    var radioPhoneNumber: String? = null
    var companyMainPhone: String? = null
    var pagerNumber: String? = null
    var fileAs: String? = null
    var jobTitle: String? = null
    var companyName: String? = null
    var department: String? = null
    var email1Address: String? = null
    var email2Address: String? = null
    var email3Address: String? = null
    var imAddress: String? = null
    var imAddress2: String? = null
    var imAddress3: String? = null
    var title: String? = null
    var webPage: String? = null
    var suffix: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var middleName: String? = null
    var managerName: String? = null
    // no EWS field
    var governmentId: String? = null
    var nickName: String? = null
    var officeLocation: String? = null
    var spouse: String? = null
    var yomiCompanyName: String? = null
    var yomiFirstName: String? = null
    var yomiLastName: String? = null
    /**
     * Applied only when non-null. An update with no picture leaves any existing picture in place.
     */
    var picture: ByteArray? = null
    /**
     * Assigned as a whole list, not merged.
     */
    var children: StringList? = null

    /**
     * Any baseItem passed in must be a Contact, or the cast fails. The item is changed in place
     * and returned, and nothing is sent to the server here.
     */
    override fun toBuild(service: ExchangeService, baseItem: Item?): Item? {
        val contact = if (baseItem == null) Contact(service) else baseItem as Contact

        setText(firstName) { contact.givenName = it }
        setText(middleName) { contact.middleName = it }
        setText(lastName) { contact.surname = it }
        setText(nickName) { contact.nickName = it }
        setText(companyName) { contact.companyName = it }
        setText(department) { contact.department = it }
        setText(jobTitle) { contact.jobTitle = it }
        setText(officeLocation) { contact.officeLocation = it }
        setText(assistantName) { contact.assistantName = it }
        setText(managerName) { contact.manager = it }
        setText(spouse) { contact.spouseName = it }
        setText(fileAs) { contact.fileAs = it }
        setText(webPage) { contact.businessHomePage = it }
        setDate(birthday) { contact.birthday = it }
        setDate(anniversary) { contact.weddingAnniversary = it }
        // On an update, a null list clears the stored children.
        if (children != null || !isAddMode) {
            contact.children = children
        }

        // Subject and body are set only when present, even on an update, so they are never cleared
        // here. Categories follow the add and update rule instead.
        subject?.let { contact.subject = it }
        body?.let { contact.body = MessageBody(bodyType, it) }
        if (categories != null || !isAddMode) {
            contact.categories = categories
        }

        // Each of the three email slots is handled on its own, so clearing one does not touch the
        // others.
        contact.emailAddresses.updateEmailAddress(isAddMode, EmailAddressKey.EmailAddress1, email1Address)
        contact.emailAddresses.updateEmailAddress(isAddMode, EmailAddressKey.EmailAddress2, email2Address)
        contact.emailAddresses.updateEmailAddress(isAddMode, EmailAddressKey.EmailAddress3, email3Address)
        contact.imAddresses.updateImAddress(isAddMode, ImAddressKey.ImAddress1, imAddress)
        contact.imAddresses.updateImAddress(isAddMode, ImAddressKey.ImAddress2, imAddress2)
        contact.imAddresses.updateImAddress(isAddMode, ImAddressKey.ImAddress3, imAddress3)

        // An update with no phone values writes null into all twelve keys.
        val phones = contact.phoneNumbers
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.AssistantPhone, assistantPhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.BusinessPhone, businessPhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.BusinessPhone2, business2PhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.BusinessFax, businessFaxNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.HomePhone, homePhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.HomePhone2, home2PhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.HomeFax, homeFaxNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.MobilePhone, mobilePhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.CarPhone, carPhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.RadioPhone, radioPhoneNumber)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.CompanyMainPhone, companyMainPhone)
        phones.updatePhoneNumber(isAddMode, PhoneNumberKey.Pager, pagerNumber)

        // Home, business and other addresses are each judged on their own five parts.
        val addresses = contact.physicalAddresses
        addresses.updateContactAddress(isAddMode, PhysicalAddressKey.Home, homeAddressCity, homeAddressCountry,
            homeAddressPostalCode, homeAddressState, homeAddressStreet)
        addresses.updateContactAddress(isAddMode, PhysicalAddressKey.Business, businessAddressCity, businessAddressCountry,
            businessAddressPostalCode, businessAddressState, businessAddressStreet)
        addresses.updateContactAddress(isAddMode, PhysicalAddressKey.Other, otherAddressCity, otherAddressCountry,
            otherAddressPostalCode, otherAddressState, otherAddressStreet)

        // These properties are set or removed by definition through setExtended.
        contact.setExtended(contactTitlePropDef, title)
        contact.setExtended(contactSuffixPropDef, suffix)
        contact.setExtended(contactYomiFirstNamePropDef, yomiFirstName)
        contact.setExtended(contactYomiLastNamePropDef, yomiLastName)
        contact.setExtended(contactYomiCompanyNamePropDef, yomiCompanyName)

        picture?.let { contact.setContactPicture(it) }
        return contact
    }

    /**
     * Text that is not blank is written. A null or blank value calls the setter with null, and
     * only on an update. Example: an update with lastName " " clears the surname.
     */
    private fun setText(value: String?, setter: (String?) -> Unit) {
        if (!value.isNullOrBlank()) {
            setter(value)
        } else if (!isAddMode) {
            setter(null)
        }
    }

    /** EAS date-time text to Date; unparseable text counts as absent. */
    private fun setDate(value: String?, setter: (Date?) -> Unit) {
        // A null value or text that DateTimeUtils rejects with IllegalArgumentException becomes
        // null. On an update, a malformed date therefore clears the stored date rather than
        // failing the build.
        val date = try {
            value?.let { Date(DateTimeUtils.parseEmailDateTimeToMillis(it)) }
        } catch (e: IllegalArgumentException) {
            null
        }
        if (date != null) {
            setter(date)
        } else if (!isAddMode) {
            setter(null)
        }
    }

    /**
     * On an update, a blank or null value removes the property entirely instead of storing an
     * empty string.
     */
    private fun Contact.setExtended(definition: ExtendedPropertyDefinition, value: String?) {
        if (!value.isNullOrBlank()) {
            setExtendedProperty(definition, value)
        } else if (!isAddMode) {
            removeExtendedProperty(definition)
        }
    }
}
