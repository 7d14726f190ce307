/*
 * Exposes each EAS contact property as a nullable getter that is computed on every read from the
 * wrapped EWS Contact; nothing is cached. Simple fields read the item directly. Keyed collections
 * (IM, email, phone, physical address) go through helpers that first check the key is present.
 * Title, suffix and yomi names come from extended properties. Every read runs inside safe, which
 * turns a ServiceLocalException into null. Only the picture getter uses the file manager, to stage
 * the attachment in a temp file.
 */
package com.brivirix.hd3.api.ews.converter.toeas

import android.util.Base64

import com.brivirix.hd3.api.base.protocol.namespace.Contacts
import com.brivirix.hd3.api.base.protocol.namespace.StringElement
import com.brivirix.hd3.api.ews.contactSuffixPropDef
import com.brivirix.hd3.api.ews.contactTitlePropDef
import com.brivirix.hd3.api.ews.contactYomiCompanyNamePropDef
import com.brivirix.hd3.api.ews.contactYomiFirstNamePropDef
import com.brivirix.hd3.api.ews.contactYomiLastNamePropDef
import com.brivirix.hd3.domain.manager.FileManager

import microsoft.exchange.webservices.data.core.enumeration.property.EmailAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.ImAddressKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhoneNumberKey
import microsoft.exchange.webservices.data.core.enumeration.property.PhysicalAddressKey
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException
import microsoft.exchange.webservices.data.core.service.item.Contact
import microsoft.exchange.webservices.data.property.complex.PhysicalAddressEntry
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition

/**
 * Reads an EWS Contact as the values of the EAS Contacts properties. A property that is absent or
 * not loaded gives null.
 */
class ContactEwsToEasMapper(private val item: Contact, private val fileManager: FileManager?) {

    /** The EAS Title (name prefix), kept in the contact title property. */
    val subject: String? get() = extended(contactTitlePropDef)
    val firstName: String? get() = safe { item.givenName }
    val middleName: String? get() = safe { item.middleName }
    val lastName: String? get() = safe { item.surname }
    val managerName: String? get() = safe { item.manager }
    val department: String? get() = safe { item.department }
    /**
     * The date is converted inside safe, so a date that was not loaded gives null rather than an
     * exception.
     */
    val anniversary: String? get() = safe { dateToString(item.weddingAnniversary) }
    val birthDay: String? get() = safe { dateToString(item.birthday) }
    val assistantName: String? get() = safe { item.assistantName }
    val childrenElement: Contacts.ChildrenElement?
        get() = safe {
            // A null or empty children list gives null rather than an empty element; each name
            // becomes a ChildElement in the same order.
            val children = item.children?.toList().orEmpty()
            if (children.isEmpty()) null
            else Contacts.ChildrenElement.createInstance(children.map { Contacts.ChildElement(it) }.toTypedArray())
        }
    val alias: String? get() = safe { item.alias }
    val fileAs: String? get() = safe { item.fileAs }
    val nickName: String? get() = safe { item.nickName }
    val spouse: String? get() = safe { item.spouseName }
    val jobTitle: String? get() = safe { item.jobTitle }
    val location: String? get() = safe { item.officeLocation }
    val webPage: String? get() = safe { item.businessHomePage }

    val imAddress1: String? get() = imAddress(ImAddressKey.ImAddress1)
    val imAddress2: String? get() = imAddress(ImAddressKey.ImAddress2)
    val imAddress3: String? get() = imAddress(ImAddressKey.ImAddress3)
    val emailAddress1: String? get() = emailAddress(EmailAddressKey.EmailAddress1)
    val emailAddress2: String? get() = emailAddress(EmailAddressKey.EmailAddress2)
    val emailAddress3: String? get() = emailAddress(EmailAddressKey.EmailAddress3)

    val assistantPhoneNumber: String? get() = phone(PhoneNumberKey.AssistantPhone)
    val businessFaxNumber: String? get() = phone(PhoneNumberKey.BusinessFax)
    val businessPhoneNumber: String? get() = phone(PhoneNumberKey.BusinessPhone)
    val business2PhoneNumber: String? get() = phone(PhoneNumberKey.BusinessPhone2)
    val carPhoneNumber: String? get() = phone(PhoneNumberKey.CarPhone)
    val homeFaxPhoneNumber: String? get() = phone(PhoneNumberKey.HomeFax)
    val homePhoneNumber: String? get() = phone(PhoneNumberKey.HomePhone)
    val home2PhoneNumber: String? get() = phone(PhoneNumberKey.HomePhone2)
    val mobilePhoneNumber: String? get() = phone(PhoneNumberKey.MobilePhone)
    val pagerNumber: String? get() = phone(PhoneNumberKey.Pager)
    val radioPhoneNumber: String? get() = phone(PhoneNumberKey.RadioPhone)
    val companyMainPhone: String? get() = phone(PhoneNumberKey.CompanyMainPhone)

    val homeCity: String? get() = address(PhysicalAddressKey.Home) { it.city }
    val homeCountry: String? get() = address(PhysicalAddressKey.Home) { it.countryOrRegion }
    val homePostalCode: String? get() = address(PhysicalAddressKey.Home) { it.postalCode }
    val homeState: String? get() = address(PhysicalAddressKey.Home) { it.state }
    val homeStreet: String? get() = address(PhysicalAddressKey.Home) { it.street }
    val businessCity: String? get() = address(PhysicalAddressKey.Business) { it.city }
    val businessCountry: String? get() = address(PhysicalAddressKey.Business) { it.countryOrRegion }
    val businessPostalCode: String? get() = address(PhysicalAddressKey.Business) { it.postalCode }
    val businessState: String? get() = address(PhysicalAddressKey.Business) { it.state }
    val businessStreet: String? get() = address(PhysicalAddressKey.Business) { it.street }
    val otherCity: String? get() = address(PhysicalAddressKey.Other) { it.city }
    val otherCountry: String? get() = address(PhysicalAddressKey.Other) { it.countryOrRegion }
    val otherPostalCode: String? get() = address(PhysicalAddressKey.Other) { it.postalCode }
    val otherState: String? get() = address(PhysicalAddressKey.Other) { it.state }
    val otherStreet: String? get() = address(PhysicalAddressKey.Other) { it.street }

    val categories: Contacts.CategoriesElement?
        get() = safe {
            // Same rule as children: missing or empty categories give null, otherwise one
            // CategoryElement per value in order.
            val values = item.categories?.toList().orEmpty()
            if (values.isEmpty()) null
            else Contacts.CategoriesElement.createInstance(values.map { Contacts.CategoryElement(it) }.toTypedArray())
        }

    /**
     * Wrapped here as a StringElement, so a missing yomi name leaves the child out.
     */
    val yomiLastNameElement: StringElement? get() = StringElement.createInstance(extended(contactYomiLastNamePropDef))
    val yomiFirstNameElement: StringElement? get() = StringElement.createInstance(extended(contactYomiFirstNamePropDef))
    val companyName: String? get() = safe { item.companyName }
    val yomiCompanyName: String? get() = extended(contactYomiCompanyNamePropDef)
    val suffix: String? get() = extended(contactSuffixPropDef)

    /** No EWS source. */
    val customerId: String? get() = null

    /** The contact picture as base64, loaded through a temp file; null when there is none. */
    val picture: String?
        get() {
            // A picture that is absent or not loaded gives null before any file is created.
            val attachment = safe { item.contactPictureAttachment } ?: return null
            // Without a file manager, or when no temp file can be made, the getter gives null.
            val file = fileManager?.createCacheTempFile("contact_picture", ".tmp") ?: return null
            return try {
                // The output stream is closed by use before reading starts, so the read sees every
                // written byte.
                file.newBufferedOutputStream().use { attachment.load(it) }
                val bytes = file.newBufferedInputStream().use { it.readBytes() }
                // NO_WRAP keeps the base64 text on one line, with no line breaks.
                Base64.encodeToString(bytes, Base64.NO_WRAP)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // The temp file is deleted on both the success and the failure path.
                file.delete()
            }
        }

    private fun imAddress(key: ImAddressKey): String? =
        safe { item.imAddresses?.takeIf { it.contains(key) }?.getImAddressKey(key) }

    private fun emailAddress(key: EmailAddressKey): String? =
        safe { convertToEmailString(item.emailAddresses?.takeIf { it.contains(key) }?.getEmailAddress(key)) }

    private fun phone(key: PhoneNumberKey): String? =
        safe { item.phoneNumbers?.takeIf { it.contains(key) }?.getPhoneNumber(key) }

    private fun address(key: PhysicalAddressKey, part: (PhysicalAddressEntry) -> String?): String? =
        safe { item.physicalAddresses?.takeIf { it.contains(key) }?.getPhysicalAddress(key)?.let(part) }

    /** Only loaded when the property was in the bind. */
    private fun extended(definition: ExtendedPropertyDefinition): String? = safe {
        // Matches by definition equality and returns the first match only when its value is a
        // String; other value types give null.
        item.extendedProperties?.firstOrNull { it.propertyDefinition == definition }?.value as? String
    }

    /**
     * Only ServiceLocalException becomes null, so any other exception from block still reaches the
     * caller.
     */
    private inline fun <T> safe(block: () -> T?): T? {
        return try {
            block()
        } catch (e: ServiceLocalException) {
            null
        }
    }
}
