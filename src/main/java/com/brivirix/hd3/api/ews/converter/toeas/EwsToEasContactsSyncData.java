/*
 * Converts EWS sync results for a contacts folder into an EAS Sync element. Almost every abstract
 * getter is forwarded to an EwsToEasDelegate created with the CONTACTS class. This object is also
 * passed to the delegate as its item factory, so the delegate calls back into
 * createApplicationDataFrom(Item) for each downloaded item it turns into an Add or a Change.
 * Contact items are mapped property by property through ContactEwsToEasMapper, with the body
 * reduced to plain text. Any other item type yields null application data. build only returns
 * getSyncElement.
 */
package com.brivirix.hd3.api.ews.converter.toeas;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SoftDeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.ews.task.EWSTaskDownAvailabilityFolderItems;
import com.brivirix.hd3.api.ews.task.EWSTaskUpSyncFolderItems;
import com.brivirix.hd3.api.ews.task.model.DownSyncFolderItemsResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.utils.HtmlToTextConverter;

import java.io.IOException;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.Contact;
import microsoft.exchange.webservices.data.core.service.item.ContactGroup;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

public class EwsToEasContactsSyncData extends AbstractEasSyncData
        implements IEwsToEasSyncData, EwsToEasDelegate.ItemFactory {

    private final static String TAG = "EwsToEasContactsSyncData";

    /**
     * Receives the up-sync and down-sync results but not the availability result, so the command
     * and response arrays never come from availability data.
     */
    private EwsToEasDelegate mDelegate;

    /**
     * Supplies the file manager that each ContactEwsToEasMapper is given.
     */
    private DomainFactory mFactory;

    public EwsToEasContactsSyncData(EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult,
                                    DownSyncFolderItemsResult downSyncResult,
                                    EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult,
                                    final EASVersion easVersion,
                                    DomainFactory factory) {
        super(upSyncResult, downSyncResult, availabilityItemsResult, easVersion);

        // Passing this before mFactory is assigned works because the delegate's constructor only
        // stores its arguments. The factory callback runs later, from the delegate's getters.
        mDelegate = new EwsToEasDelegate(ClassElement.CONTACTS, TAG, this, upSyncResult, downSyncResult);
        mFactory = factory;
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

    /**
     * Returns null directly, so soft deletes never cause a Commands element to be built.
     */
    @Override
    public SoftDeleteElement[] getCommandSoftDeletes() {
        return null;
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
        // The delegate returns an empty but non-null array here. getSyncElement therefore builds a
        // Responses element even when every other response array is null.
        return mDelegate.getResponseSoftDeletes();
    }

    @Override
    public ChangeElement[] getResponseUpdates() {
        return mDelegate.getResponseUpdates();
    }

    @Override
    public SyncElement build() throws IOException {
        return getSyncElement();
    }

    @SuppressWarnings({"deprecation", "unused"})
    private ApplicationDataElement createApplicationDataFrom(Contact item) throws Exception {
        MessageBody body = item.getBody();
        BodyType bodyType = body.getBodyType();
        String bodyStr = MessageBody.getStringFromMessageBody(body);
        // A body with no type is treated as plain text.
        if (bodyType == null) {
            bodyType = BodyType.Text;
        }
        // HTML bodies are converted to plain text and relabelled. After this step an HTML body
        // never reaches the element as HTML.
        if (bodyType == BodyType.HTML) {
            bodyStr = HtmlToTextConverter.convertHtmlToPlainText(bodyStr);
            bodyType = BodyType.Text;
        }
        // A new mapper is made for each contact, and each property below is read from it.
        ContactEwsToEasMapper mapper = new ContactEwsToEasMapper(item, mFactory.getFileManager());
        // createInstance takes its values by position, so this argument list must keep exactly the
        // order that method expects; swapping two getters of the same type would compile but put
        // values in the wrong properties.
        ApplicationDataElement.ContactsProperties properties = ApplicationDataElement.ContactsProperties.createInstance(
                mapper.getSubject(),
                mapper.getFirstName(),
                mapper.getMiddleName(),
                mapper.getLastName(),
                mapper.getManagerName(),
                mapper.getDepartment(),
                mapper.getAnniversary(),
                mapper.getBirthDay(),
                mapper.getAssistantName(),
                mapper.getChildrenElement(),
                mapper.getAlias(),
                mapper.getFileAs(),
                mapper.getNickName(),
                mapper.getSpouse(),
                mapper.getJobTitle(),
                mapper.getLocation(),
                mapper.getWebPage(),
                mapper.getImAddress1(), mapper.getImAddress2(), mapper.getImAddress3(),
                mapper.getEmailAddress1(), mapper.getEmailAddress2(), mapper.getEmailAddress3(),
                mapper.getAssistantPhoneNumber(),
                mapper.getBusinessFaxNumber(),
                mapper.getBusinessPhoneNumber(),
                mapper.getBusiness2PhoneNumber(),
                mapper.getCarPhoneNumber(),
                mapper.getHomeFaxPhoneNumber(),
                mapper.getHomePhoneNumber(),
                mapper.getHome2PhoneNumber(),
                mapper.getMobilePhoneNumber(),
                mapper.getPagerNumber(),
                mapper.getRadioPhoneNumber(),
                mapper.getCompanyMainPhone(),
                mapper.getHomeCity(), mapper.getHomeCountry(), mapper.getHomePostalCode(), mapper.getHomeState(), mapper.getHomeStreet(),
                mapper.getBusinessCity(), mapper.getBusinessCountry(), mapper.getBusinessPostalCode(), mapper.getBusinessState(), mapper.getBusinessStreet(),
                mapper.getOtherCity(), mapper.getOtherCountry(), mapper.getOtherPostalCode(), mapper.getOtherState(), mapper.getOtherStreet(),
                mapper.getCategories(),
                mapper.getYomiLastNameElement(), mapper.getYomiFirstNameElement(), mapper.getCompanyName(), mapper.getYomiCompanyName(),
                mapper.getSuffix(), mapper.getCustomerId(), mapper.getPicture());

        // A Text type maps to PLAIN_TEXT and any other type maps to HTML. Because HTML was
        // converted above, an HTML body arrives here as Text.
        return ApplicationDataElement.createInstance(properties,
                bodyStr, bodyType == BodyType.Text ? TypeElement.PLAIN_TEXT.value() : TypeElement.HTML.value());
    }

    @SuppressWarnings({"unused", "deprecation"})
    private ApplicationDataElement createApplicationDataFrom(ContactGroup item) throws Exception {

        return null;
    }

    @Override
    public ApplicationDataElement createApplicationDataFrom(Item item) throws Exception {
        // Only Contact items are converted. Every other item, including a ContactGroup, returns
        // null, and the delegate then builds its Add or Change with null application data.
        if (item instanceof Contact) {
            return createApplicationDataFrom((Contact) item);
        }
        return null;
    }

}
