/*
 * Converts Exchange Web Services email-message items from a notes folder into Exchange ActiveSync
 * Notes application data for a sync response. Every add, delete, soft-delete and change getter
 * forwards to an EwsToEasDelegate built with the NOTES class. This object is passed to that
 * delegate as its item factory, so the delegate can call back into createApplicationDataFrom for
 * each item it renders. build asks the superclass to assemble the final SyncElement from the same
 * up-sync, down-sync and availability results given to the constructor.
 */
package com.brivirix.hd3.api.ews.converter.toeas;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notes.CategoriesElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notes.CategoryElement;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.utils.HtmlToTextConverter;
import com.brivirix.nfm.Time;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.MessageBody;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class EwsToEasNotesSyncData extends AbstractEasSyncData implements IEwsToEasSyncData, EwsToEasDelegate.ItemFactory {
    private static final String TAG = "EwsToEasNotesSyncData";
    /**
     * Source of every command and response element returned below; it receives this instance as
     * its item factory.
     */
    private final EwsToEasDelegate mDelegate;

    public EwsToEasNotesSyncData(final EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult, final DownSyncFolderItemsResult downSyncResult, final EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult, final EASVersion easVersion) {
        super(upSyncResult, downSyncResult, availabilityItemsResult, easVersion);
        // This is the constructor's last step, so the delegate gets a reference to an object whose
        // superclass state is already set.
        mDelegate = new EwsToEasDelegate(ClassElement.NOTES, TAG, this, upSyncResult, downSyncResult);
    }

    @Override
    public ClassElement getSyncClass() {
        return mDelegate.getSyncClass();
    }

    @Override
    public AddElement[] getCommandAdds() {
        return mDelegate.getCommandAdds();
    }

    @Override
    public DeleteElement[] getCommandDeletes() {
        return mDelegate.getCommandDeletes();
    }

    @Override
    public SoftDeleteElement[] getCommandSoftDeletes() {
        return mDelegate.getCommandSoftDeletes();
    }

    @Override
    public ChangeElement[] getCommandChanges() {
        return mDelegate.getCommandChanges();
    }

    @Override
    public AddElement[] getResponseAdds() {
        return mDelegate.getResponseAdds();
    }

    @Override
    public DeleteElement[] getResponseDeletes() {
        return mDelegate.getResponseDeletes();
    }

    @Override
    public SoftDeleteElement[] getResponseSoftDeletes() {
        return mDelegate.getResponseSoftDeletes();
    }

    @Override
    public ChangeElement[] getResponseUpdates() {
        return mDelegate.getResponseUpdates();
    }

    /**
     * Assembly is left to the superclass, which received the same sync results in the constructor.
     */
    @Override
    public SyncElement build() throws IOException {
        return super.getSyncElement();
    }

    /**
     * Any item that is not an EmailMessage yields null rather than an exception, so callers must
     * expect null for other item types.
     */
    @Override
    public ApplicationDataElement createApplicationDataFrom(Item item) throws Exception {
        if (!(item instanceof EmailMessage)) {
            return null;
        }

        return createApplicationDataFrom((EmailMessage) item);
    }

    private ApplicationDataElement createApplicationDataFrom(EmailMessage item) throws Exception {
        MessageBody body = item.getBody();
        BodyType bodyType = body.getBodyType();
        String bodyStr = MessageBody.getStringFromMessageBody(body);
        // A body with no text becomes an empty string, so the body element is never built from
        // null.
        if (bodyStr == null) {
            bodyStr = "";
        }

        // A missing body type is treated as plain text, so the null case skips the HTML branch
        // below.
        if (bodyType == null) {
            bodyType = BodyType.Text;
        }

        // HTML is flattened to plain text and the type switched to Text, so with the library's two
        // body types every note body leaves as plain text.
        if (bodyType == BodyType.HTML) {
            bodyStr = HtmlToTextConverter.convertHtmlToPlainText(bodyStr);
            bodyType = BodyType.Text;
        }

        String subject = null;
        // Subject and modified time are each read in a try block that discards any exception and
        // leaves the value null; a null subject is passed on unchanged.
        try {
            subject = item.getSubject();

        } catch (Exception e) {}

        Date modifiedDate = null;

        try {
            modifiedDate = item.getLastModifiedTime();
        } catch (Exception e) {}

        // When the time is absent or unreadable, the current time is used, so the note always
        // carries a date.
        if (modifiedDate == null) {
            modifiedDate = new Date();
        }

        // The epoch milliseconds are loaded into a Time so format2445 can render the date string
        // handed to NotesProperties.
        Time t = new Time();
        t.set(modifiedDate.getTime());

        ApplicationDataElement.NotesProperties properties = ApplicationDataElement.NotesProperties.createInstance(null,
                null,
                subject,
                t.format2445(),
                createCategoriesElementFrom(item),
                null);

        return ApplicationDataElement.createInstance(properties,
                bodyStr,
                bodyType == BodyType.Text ? TypeElement.PLAIN_TEXT.value() : TypeElement.HTML.value());
    }

    /**
     * Copies each EWS category string into a CategoryElement in iteration order, keeping
     * duplicates; a null or empty EWS list gives a CategoriesElement over an empty array, never
     * null.
     */
    private CategoriesElement createCategoriesElementFrom(Item item) throws ServiceLocalException {
        // Category
        List<CategoryElement> categories = Lists.newArrayList();

        StringList ewsCategories = item.getCategories();
        if (ewsCategories != null && ewsCategories.getSize() > 0) {
            Iterator<String> iterator = ewsCategories.getIterator();
            while (iterator.hasNext()) {
                String category = iterator.next();
                categories.add(CategoryElement.createInstance(category));
            }
        }

        CategoryElement[] result = categories.toArray(new CategoryElement[0]);

        return CategoriesElement.createInstance(result);
    }
}
