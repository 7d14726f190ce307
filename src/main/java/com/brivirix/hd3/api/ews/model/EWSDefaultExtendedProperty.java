/*
 * Supplies an empty list of extended property definitions; createProperty falls back to it for any
 * folder class type it does not match.
 */
package com.brivirix.hd3.api.ews.model;

import com.google.common.collect.Lists;

import java.util.List;

import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

public class EWSDefaultExtendedProperty implements EWSExtendedProperty{

    @Override
    public List<ExtendedPropertyDefinition> getExtendedProperties() {
        return Lists.newArrayList();
    }

}
