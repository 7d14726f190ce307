/*
 * Collects shortcuts to other users' calendars from the associated items of every folder named
 * "Common Views" found under the mailbox root. For each such folder it searches those items with a
 * property filter, reads a binary property, and cuts a distinguished name out of its bytes. It
 * resolves that name against the directory, and each resolution becomes one ShortcutItem. The
 * ShortcutItem points either at the resolved mailbox's well-known Calendar or at a folder id
 * converted from the item's entry-id bytes. The only shared state is the ExchangeService given to
 * the constructor, and each search call builds a fresh result list.
 */
package com.brivirix.hd3.api.ews.task.folder;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.utils.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.IdFormat;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.MapiPropertyType;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.ItemTraversal;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.misc.NameResolution;
import microsoft.exchange.webservices.data.misc.NameResolutionCollection;
import microsoft.exchange.webservices.data.misc.id.AlternateId;
import microsoft.exchange.webservices.data.misc.id.AlternateIdBase;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.ExtendedProperty;
import microsoft.exchange.webservices.data.property.complex.ExtendedPropertyCollection;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

/**
 * Holds nothing but the service, so one instance can run search repeatedly and every call returns
 * an independent list.
 */
class SearchShortcutTask {
    private final static String TAG = "SearchShortcutTask";

    private final ExchangeService service;

    public SearchShortcutTask(ExchangeService service) {
        this.service = service;
    }

    /**
     * Returns an empty list when no "Common Views" folder is found. Errors from findFolders or
     * findItems propagate to the caller, while any error raised while reading one item is printed
     * and skips only that item.
     */
    public List<ShortcutItem> search() throws Exception {
        List<ShortcutItem> shortcutItems = Lists.newArrayList();
        // Only support for Calendar
        LogTimber.tag(TAG).v("getSharedCalendarFoldersShortcut");
        // Get folders from search "Common Views" folder. To get the associated items (shortcuts) in the folder.
        FolderView fvFolderView =
                new FolderView(1000);
        // Matches the display name exactly, so folders with any other name are not searched.
        SearchFilter sfSearchFilter = new SearchFilter.IsEqualTo(FolderSchema.DisplayName, "Common Views");
        FindFoldersResults findResults =
                service.findFolders(
                        WellKnownFolderName.Root,
                        sfSearchFilter,
                        fvFolderView);
        int totalCount = findResults.getTotalCount();
        LogTimber.tag(TAG).v("total folder count: %d ", totalCount);
        // The loop bound is the server-reported total, and each pass indexes into the folders
        // returned for this single page of up to 1000.
        for (int i = 0; i < totalCount; i++) {
            LogTimber.tag(TAG).v("******** ******** ******** ******** ******** ******** ******** ");
            // All properties
            PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties);
            // Each definition names a property by numeric tag and MAPI type. Definitions are
            // compared later only by tag, and they must be added to the property set below for the
            // server to return their values.
            ExtendedPropertyDefinition pidTagWlinkFolderType =
                    new ExtendedPropertyDefinition(26703, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagWlinkType =
                    new ExtendedPropertyDefinition(26697, MapiPropertyType.Integer);
            ExtendedPropertyDefinition pidTagWlinkStoreEntryId =
                    new ExtendedPropertyDefinition(26702, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagWlinkEntryId =
                    new ExtendedPropertyDefinition(26700, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagWlinkGroupHeaderId =
                    new ExtendedPropertyDefinition(26690, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagNormalizedSubject =
                    new ExtendedPropertyDefinition(3613, MapiPropertyType.String);
            ExtendedPropertyDefinition pidTagWlinkGroupClsid =
                    new ExtendedPropertyDefinition(26704, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagWlinkGroupName =
                    new ExtendedPropertyDefinition(26705, MapiPropertyType.String);

            ExtendedPropertyDefinition pidTagWlinkAddressBookEID =
                    new ExtendedPropertyDefinition(26708, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagWlinkAddressBookStoreEID =
                    new ExtendedPropertyDefinition(26769, MapiPropertyType.Binary);
            ExtendedPropertyDefinition pidTagWlinkFlags =
                    new ExtendedPropertyDefinition(26698, MapiPropertyType.Integer);

            // An item matches only if its folder-type property equals the given string and either
            // its type property is "2", or its type is "0" together with a flags value of
            // "1050112".
            SearchFilter searchFilter = new SearchFilter.
                    SearchFilterCollection(LogicalOperator.And, new SearchFilter[]
                            {
                                    new SearchFilter.IsEqualTo(pidTagWlinkFolderType, "AngGAAAAAADAAAAAAAAARg=="),
                                    new SearchFilter.
                                            SearchFilterCollection(LogicalOperator.Or, new SearchFilter[]
                                                    {
                                                            // mapi address shared calendar folder
                                                            new SearchFilter.IsEqualTo(pidTagWlinkType, "2"),
                                                            // store entry id shared calendar folder
                                                            new SearchFilter.
                                                                    SearchFilterCollection(LogicalOperator.And, new SearchFilter[]
                                                                            {
                                                                                    new SearchFilter.IsEqualTo(pidTagWlinkType, "0"),
                                                                                    new SearchFilter.IsEqualTo(pidTagWlinkFlags, "1050112")

                                                                            })

                                                    })
                            });

            // Only properties listed here come back in each item's extended-property collection,
            // so the tag comparisons in the item loop find nothing for a property left out of this
            // set.
            propertySet.add(pidTagWlinkStoreEntryId);
            propertySet.add(pidTagWlinkFolderType);
            propertySet.add(pidTagWlinkType);
            propertySet.add(pidTagWlinkEntryId);
            propertySet.add(pidTagWlinkGroupHeaderId);
            propertySet.add(pidTagNormalizedSubject);
            propertySet.add(pidTagWlinkGroupClsid);
            propertySet.add(pidTagWlinkGroupName);
            propertySet.add(pidTagWlinkAddressBookEID);
            propertySet.add(pidTagWlinkAddressBookStoreEID);
            propertySet.add(pidTagWlinkFlags);

            ItemView iv = new ItemView(1000);

            iv.setPropertySet(propertySet);
            // Associated traversal searches the folder's hidden associated items instead of its
            // normal contents, which is where these shortcut entries are stored.
            iv.setTraversal(ItemTraversal.Associated);

            ArrayList<Folder> folders = findResults.getFolders();
            Folder folder = folders.get(i);
            FindItemsResults<Item> fiResults =
                    folder.findItems(searchFilter, iv);
            LogTimber.tag(TAG).v("FindItemsResults. size: %d", fiResults.getItems().size());

            // The try sits inside the loop so one malformed item, for example a property value of
            // an unexpected type, is printed and the remaining items are still processed.
            for (Item item : fiResults.getItems()) {
                try {
                    LogTimber.tag(TAG).v("-------- -------- -------- -------- -------- -------- -------- -------- ");
                    ExtendedPropertyCollection extendedPropertyCollection = item.getExtendedProperties();
                    int count = extendedPropertyCollection.getCount();
                    List<ExtendedProperty> extendedProperties = extendedPropertyCollection.getItems();

                    LogTimber.tag(TAG).v("ExtendedPropertyCollection count: %d", count);
                    // Stays 0 when the item carries no flags property, and that 0 is then stored
                    // in every ShortcutItem built from the item.
                    Integer wlinkFlagsValue = 0;

                    // This pass runs before the main loop so the flags value is already known
                    // whatever order the server returns properties in.
                    for (ExtendedProperty property : extendedProperties) {
                        ExtendedPropertyDefinition extendedPropertyDefinition = property.getPropertyDefinition();
                        if(extendedPropertyDefinition.getTag().equals(pidTagWlinkFlags.getTag())) {
                            wlinkFlagsValue = (Integer) property.getValue();
                            break;
                        }
                    }

                    for (ExtendedProperty property : extendedProperties) {
                        ExtendedPropertyDefinition extendedPropertyDefinition = property.getPropertyDefinition();
                        LogTimber.tag(TAG).v("ExtendedPropertyDefinition: %s", extendedPropertyDefinition.getPrintableName());

                        // Both property kinds go through the same name extraction and resolution,
                        // and only the final step below differs between them.
                        if (extendedPropertyDefinition.getTag().equals(pidTagWlinkStoreEntryId.getTag())
                                || extendedPropertyDefinition.getTag().equals(pidTagWlinkAddressBookEID.getTag())) {
                            // store entry id
                            byte[] value = (byte[]) property.getValue();
                            LogTimber.tag(TAG).v("ExtendedProperty value: %s", new String(value));

                            // Scanning starts at the second-to-last byte because the last byte is
                            // always left out of the extracted name. For a 10-byte value with a
                            // zero at index 5, the scan starts at 8, stops at 5, and copies bytes
                            // 6 to 8, which is 3 bytes (10 - 7).
                            int arrayNum = value.length - 2;
                            int dnStart = 0;
                            String valueDN = "";

                            // The scan walks backwards and takes the zero byte closest to the end.
                            // Setting arrayNum to 1 lets the decrement end the loop. Index 0 is
                            // never checked, so when no zero byte lies between index 1 and
                            // length-2, valueDN stays empty.
                            while (arrayNum != 0) {
                                if (value[arrayNum] == 0) {
                                    dnStart = arrayNum;
                                    valueDN = new String(value, dnStart + 1, value.length - (dnStart + 2));
                                    arrayNum = 1;
                                }
                                arrayNum--;
                            }

                            LogTimber.tag(TAG).v("ExtendedProperty DN (Distinguished Name) value : %s", valueDN);
                            // Looks the name up in the directory only, and the false argument asks
                            // the server not to return contact details with each match.
                            NameResolutionCollection nameResolutions = service.
                                    resolveName(valueDN, ResolveNameSearchLocation.DirectoryOnly, false);

                            // The shortcut item's subject is passed as the ShortcutItem's
                            // shortcutName, while the resolved mailbox supplies its address and
                            // display name.
                            String displayName = item.getSubject();

                            if (nameResolutions.getCount() > 0) {
                                Iterator<NameResolution> iterator = nameResolutions.iterator();
                                // Every resolution adds its own ShortcutItem, so a name that
                                // resolves to several mailboxes yields several entries from one
                                // shortcut.
                                while (iterator.hasNext()) {
                                    NameResolution nameResolution = iterator.next();
                                    EmailAddress emailAddress = nameResolution.getMailbox();

                                    String mailboxEmailAddress = emailAddress.getAddress();
                                    LogTimber.tag(TAG).v("NameResolution result: [Name: %s, Address: %s]", emailAddress.getName(), emailAddress.getAddress());

                                    // The address-book property gives an item that needs no entry
                                    // id, because the folder is addressed as the resolved
                                    // mailbox's well-known Calendar.
                                    if (extendedPropertyDefinition.getTag().equals(pidTagWlinkAddressBookEID.getTag())) {
                                        // This is a representation of a shared calendar that is part of another user's mailbox.
                                        FolderId sharedCalendarId = new FolderId(WellKnownFolderName.Calendar,
                                                new Mailbox(mailboxEmailAddress));
                                        shortcutItems.add(new ShortcutItem(CalendarFolder.class, sharedCalendarId,
                                                emailAddress.getAddress(), emailAddress.getName(), displayName, wlinkFlagsValue, 65));
                                    } else {
                                        // The entry id comes from the same item's properties and
                                        // not from the property being looped over, so it is the
                                        // same for every resolution of this item.
                                        byte[] entityIdBytes = getEntityId(extendedPropertyCollection.getItems());

                                        // When the item has no entry-id property, or that property
                                        // is empty, no ShortcutItem is added for this resolution.
                                        if (entityIdBytes != null && entityIdBytes.length > 0) {
                                            // This is a representation of a shared calendar that is in another mailbox.
                                            String ewsId = getConvertedEWSId(service, ByteUtils.byteArrayToHex(entityIdBytes), mailboxEmailAddress);
                                            FolderId sharedCalendarId = new FolderId(ewsId);
                                            shortcutItems.add(new ShortcutItem(CalendarFolder.class, sharedCalendarId,
                                                    emailAddress.getAddress(), emailAddress.getName(), displayName, wlinkFlagsValue, 70));
                                        }
                                    }
                                }
                            }
                        }
                    }

                    LogTimber.tag(TAG).v("-------- -------- -------- -------- -------- -------- -------- -------- ");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return shortcutItems;
    }

    /**
     * Converts an entry id given as a hex string into an EWS id in the context of the given SMTP
     * mailbox. It returns null when convertId throws, after printing the exception.
     */
    protected String getConvertedEWSId(ExchangeService service, String id, String smtpAddress) {
        AlternateId alternateId = new AlternateId();
        alternateId.setFormat(IdFormat.HexEntryId);
        alternateId.setMailbox(smtpAddress);
        alternateId.setUniqueId(id);

        try {
            AlternateIdBase alternateIdBase = service.convertId(alternateId, IdFormat.EwsId);
            AlternateId resAlternateId = (AlternateId) alternateIdBase;
            return resAlternateId.getUniqueId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the value of the first property whose tag is 0x684C, which equals 26700, the tag
     * given to pidTagWlinkEntryId in search. It returns null when no property has that tag.
     */
    private byte[] getEntityId(List<ExtendedProperty> items) {
        for (ExtendedProperty p : items) {
            ExtendedPropertyDefinition extendedPropertyDefinition = p.getPropertyDefinition();

            if (extendedPropertyDefinition.getTag().intValue() == 0x684C) {
                return (byte[])p.getValue();
            }
        }

        return null;
    }

    /**
     * Holds one resolved shortcut. The constructor takes wlinkFlagsValue before mailboxType, and
     * search passes the flags first and 65 or 70 last, matching that order.
     */
    static class ShortcutItem {
        final Class klass;
        final FolderId folderId;
        final String emailAddress;
        final String displayName;
        final String shortcutName;
        final int mailboxType;
        final int wlinkFlagsValue;

        public ShortcutItem(Class klass, FolderId folderId, String emailAddress,
                            String displayName, String shortcutName, int wlinkFlagsValue, int mailboxType) {
            this.klass = klass;
            this.folderId = folderId;
            this.emailAddress = emailAddress;
            this.displayName = displayName;
            this.shortcutName = shortcutName;
            this.mailboxType = mailboxType;
            this.wlinkFlagsValue = wlinkFlagsValue;
        }
    }
}
