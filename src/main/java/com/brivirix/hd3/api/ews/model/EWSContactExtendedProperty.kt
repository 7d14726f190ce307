/*
 * Supplies the contact-title extended property definition from a list held in the companion
 * object, so every call returns the same list instance.
 */
package com.brivirix.hd3.api.ews.model

import com.brivirix.hd3.api.ews.contactTitlePropDef

import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition

class EWSContactExtendedProperty: EWSExtendedProperty {
    companion object {
        private val definitions = listOf(contactTitlePropDef)
    }

    override fun getExtendedProperties(): List<ExtendedPropertyDefinition> {
        return definitions
    }
}
