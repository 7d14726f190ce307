/*
 * Exposes a fixed list of nine Task and Common extended property definitions, built once when the
 * class loads, for email and task folders.
 */
package com.brivirix.hd3.api.ews.model;

import com.google.common.collect.Lists;

import java.util.List;

import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

public class EWSEmailExtendedProperty implements EWSExtendedProperty{
    /**
     * Filled once by the static block, and getExtendedProperties returns this same list instance
     * on every call; ITEM_FLAGS and the three TASK_ definitions are not in it.
     */
    static List<ExtendedPropertyDefinition> sExtendedProperties;

    static {
        sExtendedProperties = Lists.newArrayList(
                DUE_DATE,
                START_DATE,
                COMPLETE_DATE,
                STATUS,
                TYPE,
                COMMON_START_DATE,
                COMMON_DUE_DATE,
                COMMON_REMINDER_SET,
                COMMON_REMINDER_TIME);

    }

    @Override
    public List<ExtendedPropertyDefinition> getExtendedProperties() {
        return sExtendedProperties;
    }
}
