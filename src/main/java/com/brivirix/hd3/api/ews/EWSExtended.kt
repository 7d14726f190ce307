/*
 * Defines top-level ExtendedPropertyDefinition values, all typed as strings, that EWS calls can
 * use to read or write extra MAPI properties on items.
 */
package com.brivirix.hd3.api.ews

import java.util.UUID

import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition

/**
 * Define some additional MAPI Property
 */
val contactTitlePropDef = ExtendedPropertyDefinition(0x3A45, MapiPropertyType.String)
val contactSuffixPropDef = ExtendedPropertyDefinition(0x3A05, MapiPropertyType.String)
/**
 * This and the next two definitions share one property-set GUID and differ only in their numeric
 * id.
 */
val contactYomiFirstNamePropDef = ExtendedPropertyDefinition(UUID.fromString("00062004-0000-0000-C000-000000000046"),0x802C, MapiPropertyType.String)
val contactYomiLastNamePropDef = ExtendedPropertyDefinition(UUID.fromString("00062004-0000-0000-C000-000000000046"),0x802D, MapiPropertyType.String)
val contactYomiCompanyNamePropDef = ExtendedPropertyDefinition(UUID.fromString("00062004-0000-0000-C000-000000000046"),0x802E, MapiPropertyType.String)
