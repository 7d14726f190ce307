/*
 * Declares the MAPI extended property definitions used to read and write follow-up flag, task and
 * reminder data on EWS items, plus a factory that picks which list of definitions a folder class
 * type exposes. EWSFlagged matches incoming properties against these constants with equals when
 * reading and passes them to setExtendedProperty when writing. Changing an id or MAPI type here
 * therefore changes both directions at once. Implementations report their list through
 * getExtendedProperties.
 */
package com.brivirix.hd3.api.ews.model;

import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.DefaultExtendedPropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

public interface EWSExtendedProperty {

    /**
     * Dates in the Task property set are SystemTime values; the Common-set counterparts below hold
     * what EWSFlagged maps from mUTCStartDate and mUTCEndDate.
     */
    ExtendedPropertyDefinition DUE_DATE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Task, 33029,
            MapiPropertyType.SystemTime);

    ExtendedPropertyDefinition COMMON_DUE_DATE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Common, 34071,
            MapiPropertyType.SystemTime);


    ExtendedPropertyDefinition START_DATE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Task, 33028,
            MapiPropertyType.SystemTime);


    ExtendedPropertyDefinition COMMON_START_DATE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Common, 34070,
            MapiPropertyType.SystemTime);

    ExtendedPropertyDefinition COMPLETE_DATE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Task, 33039,
            MapiPropertyType.SystemTime);

    /**
     * STATUS and ITEM_FLAGS are built from a bare property tag with no property set, unlike the
     * named properties around them.
     */
    ExtendedPropertyDefinition STATUS = new ExtendedPropertyDefinition(4240,
            MapiPropertyType.Integer);

    ExtendedPropertyDefinition ITEM_FLAGS = new ExtendedPropertyDefinition(3627,
            MapiPropertyType.Integer);

    /**
     * Written as a string, and set to an empty string when EWSFlagged clears a flag.
     */
    ExtendedPropertyDefinition TYPE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Common, 34096, MapiPropertyType.String);

    // specifies the time at which the reminder for this Item instance is set
    ExtendedPropertyDefinition COMMON_REMINDER_TIME = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Common, 34050,
            MapiPropertyType.SystemTime);

    // specifies a Boolean that indicates whether a reminder alert should be
    // displayed for this Item instance
    ExtendedPropertyDefinition COMMON_REMINDER_SET = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Common, 34051,
            MapiPropertyType.Boolean);

    /**
     * EWSFlagged sets TASK_COMPLETE to false when clearing a flag; none of these three booleans is
     * in EWSEmailExtendedProperty's list.
     */
    ExtendedPropertyDefinition TASK_DEAD_OCCURRENCE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Task, 33033,
            MapiPropertyType.Boolean);

    ExtendedPropertyDefinition TASK_F_PATTERNS = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Task, 33062,
            MapiPropertyType.Boolean);

    ExtendedPropertyDefinition TASK_COMPLETE = new ExtendedPropertyDefinition(
            DefaultExtendedPropertySet.Task, 33052,
            MapiPropertyType.Boolean);

    /**
     * Email and task folders both get the email definition list, contacts get the contact list,
     * and any other type, including null, falls through to an empty default list.
     */
    static EWSExtendedProperty createProperty(EWSClassType type) {
        if (type == EWSClassType.IPFEmail) {
            return new EWSEmailExtendedProperty();
        } else if (type == EWSClassType.IPFTasks) {
            return new EWSEmailExtendedProperty();
        } else if (type == EWSClassType.IPFContacts) {
            return new EWSContactExtendedProperty();
        }

        return new EWSDefaultExtendedProperty();
    }

    /**
     * Definitions carried by items of this folder type; the default implementation returns an
     * empty list.
     */
    List<ExtendedPropertyDefinition> getExtendedProperties();

}
