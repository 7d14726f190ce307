/*
 * Turns ActiveSync contact add and change elements into EWS contact item parameters for a sync
 * request. The constructor gives the same add, change, delete and occurrence lists to the base
 * class and to an EasToEwsDelegate, passing this object as the delegate's ItemFactory, and the
 * three get*Params methods return what the delegate produces. createItemParam is the factory
 * method: it casts the operation by the add-mode flag, sets either the client id or the server
 * item id, copies the contact string fields, and then adds picture, children, categories, subject
 * and body. The helpers return null when an element is absent so the caller can skip a setter, and
 * an empty string when the element is present but has no text.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Contacts.ChildElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.task.model.EWSContactParam;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;

import java.io.IOException;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class EasToEWSContactsSyncData extends AbstractEWSSyncData implements IEasToEwsSyncData, EasToEwsDelegate.ItemFactory {

    private static final String TAG = "EasToEWSContactsSyncData";

    /**
     * Holds the operation lists used to build the params; it is set once in the constructor.
     */
    private final EasToEwsDelegate delegate;

    public EasToEWSContactsSyncData(
            final String klass,
            final List<AddElement> addList,
            final List<ChangeElement> changeList,
            final List<DeleteElement> deleteList,
            List<ChangeElement> occurrenceChangeList,
            List<DeleteElement> occurrenceDeleteList) {
        super(klass, addList, changeList, deleteList, occurrenceChangeList, occurrenceDeleteList);

        // The delegate gets the same lists as the base class plus this object as its ItemFactory,
        // whose createItemParam maps a single add or change element.
        this.delegate = new EasToEwsDelegate(TAG, addList, changeList, deleteList,
                occurrenceChangeList, occurrenceDeleteList, this);
    }

    /**
     * Nullable because the result is whatever the delegate returns for the delete list.
     */
    @Nullable
    @Override
    public List<EWSIdParam> getDeleteParams() {
        return delegate.getDeleteParams();
    }

    @Nullable
    @Override
    public List<EWSItemParam> getAddParams() {
        return delegate.getAddParams();
    }

    @Nullable
    @Override
    public List<EWSItemParam> getUpdateParams() {
        return delegate.getUpdateParams();
    }

    /**
     * Builds the request param through the base class, and any IOException it throws is passed on
     * to the caller.
     */
    @Override
    public EWSTaskRequestParam build() throws IOException {
        return getEWSTaskRequestParam();
    }

    /**
     * Precondition: operation must be an AddElement when isAddMode is true and a ChangeElement
     * otherwise, or the casts throw ClassCastException. Its application data and Contacts
     * properties must also be non-null, because both are dereferenced without checks.
     */
    @Override
    public EWSItemParam createItemParam(Object operation, boolean isAddMode) {

        EWSContactParam contactParam = new EWSContactParam(isAddMode);

        ApplicationDataElement ade = isAddMode ? ((AddElement)operation).mApplicationData : ((ChangeElement)operation).mApplicationData;
        ApplicationDataElement.ContactsProperties contacts = isAddMode ? ((AddElement)operation).mApplicationData.mContacts : ((ChangeElement)operation).mApplicationData.mContacts;

        // An add carries the client-side id, while a change is matched by its server id, which is
        // null when the change element has no ServerId.
        if (isAddMode) {
            contactParam.setClientId(safe(((AddElement) operation).mClientId));
        } else {
            String id = createServerIdFrom((ChangeElement) operation);
            contactParam.setItemId(id);
        }

        // Every field below goes through safe, so a missing element still calls its setter, with
        // null, rather than skipping it.
        contactParam.setAccountName(safe(contacts.mAccountName));
        contactParam.setAssistantName(safe(contacts.mAssistantName));
        contactParam.setAssistantPhoneNumber(safe(contacts.mAssistantPhoneNumber));
        contactParam.setAnniversary(safe(contacts.mAnniversary));
        contactParam.setBirthday(safe(contacts.mBirthday));
        contactParam.setBusinessPhoneNumber(safe(contacts.mBusinessPhoneNumber));
        contactParam.setBusiness2PhoneNumber(safe(contacts.mBusiness2PhoneNumber));
        contactParam.setBusinessFaxNumber(safe(contacts.mBusinessFaxNumber));
        contactParam.setHomePhoneNumber(safe(contacts.mHomePhoneNumber));
        contactParam.setHome2PhoneNumber(safe(contacts.mHome2PhoneNumber));
        contactParam.setHomeFaxNumber(safe(contacts.mHomeFaxNumber));
        contactParam.setBusinessAddressCity(safe(contacts.mBusinessAddressCity));
        contactParam.setBusinessAddressCountry(safe(contacts.mBusinessAddressCountry));
        contactParam.setBusinessAddressPostalCode(safe(contacts.mBusinessAddressPostalCode));
        contactParam.setBusinessAddressState(safe(contacts.mBusinessAddressState));
        contactParam.setBusinessAddressStreet(safe(contacts.mBusinessAddressStreet));
        contactParam.setHomeAddressCity(safe(contacts.mHomeAddressCity));
        contactParam.setHomeAddressCountry(safe(contacts.mHomeAddressCountry));
        contactParam.setHomeAddressPostalCode(safe(contacts.mHomeAddressPostalCode));
        contactParam.setHomeAddressState(safe(contacts.mHomeAddressState));
        contactParam.setHomeAddressStreet(safe(contacts.mHomeAddressStreet));
        contactParam.setOtherAddressCity(safe(contacts.mOtherAddressCity));
        contactParam.setOtherAddressCountry(safe(contacts.mOtherAddressCountry));
        contactParam.setOtherAddressPostalCode(safe(contacts.mOtherAddressPostalCode));
        contactParam.setOtherAddressState(safe(contacts.mOtherAddressState));
        contactParam.setOtherAddressStreet(safe(contacts.mOtherAddressStreet));
        contactParam.setMobilePhoneNumber(safe(contacts.mMobilePhoneNumber));
        contactParam.setCarPhoneNumber(safe(contacts.mCarPhoneNumber));
        contactParam.setRadioPhoneNumber(safe(contacts.mRadioPhoneNumber));
        contactParam.setCompanyMainPhone(safe(contacts.mCompanyMainPhone));
        contactParam.setPagerNumber(safe(contacts.mPagerNumber));
        contactParam.setFileAs(safe(contacts.mFileAs));
        contactParam.setJobTitle(safe(contacts.mJobTitle));
        contactParam.setCompanyName(safe(contacts.mCompanyName));
        contactParam.setDepartment(safe(contacts.mDepartment));
        contactParam.setEmail1Address(safe(contacts.mEmail1Address));
        contactParam.setEmail2Address(safe(contacts.mEmail2Address));
        contactParam.setEmail3Address(safe(contacts.mEmail3Address));
        contactParam.setImAddress(safe(contacts.mIMAddress));
        contactParam.setImAddress2(safe(contacts.mIMAddress2));
        contactParam.setImAddress3(safe(contacts.mIMAddress3));
        contactParam.setTitle(safe(contacts.mTitle));
        contactParam.setWebPage(safe(contacts.mWebPage));
        contactParam.setSuffix(safe(contacts.mSuffix));
        contactParam.setFirstName(safe(contacts.mFirstName));
        contactParam.setLastName(safe(contacts.mLastName));
        contactParam.setMiddleName(safe(contacts.mMiddleName));
        contactParam.setManagerName(safe(contacts.mManagerName));
        contactParam.setGovernmentId(safe(contacts.mGovernmentId));
        contactParam.setNickName(safe(contacts.mNickName));
        contactParam.setOfficeLocation(safe(contacts.mOfficeLocation));
        contactParam.setSuffix(safe(contacts.mSuffix));
        contactParam.setSpouse(safe(contacts.mSpouse));

        // Picture is set only when present, as raw bytes from the element.
        if (contacts.mPicture != null) {
            contactParam.setPicture(contacts.mPicture.bytes());
        }

        // Each child value is copied in order. Unlike categories, empty child values are not
        // filtered out, and with no Children element the setter is not called.
        if (contacts.mChildren != null && contacts.mChildren.mChild != null) {
            ChildElement[] children = contacts.mChildren.mChild;

            StringList values = new StringList();
            for (ChildElement child : children) {
                values.add(child.value());
            }
            contactParam.setChildren(values);
        }

        contactParam.setYomiCompanyName(safe(contacts.mYomiCompanyName));
        contactParam.setYomiFirstName(safe(contacts.mYomiFirstName));
        contactParam.setYomiLastName(safe(contacts.mYomiLastName));

        // Called unconditionally, so setCategories receives null when there are no non-empty
        // categories.
        StringList categoryList = createCategoriesFrom(contacts);
        contactParam.setCategories(categoryList);

        // The contact subject is taken from the Title element. Null means Title was absent, and
        // the subject stays unset.
        String subject = createSubjectFrom(contacts);
        if (subject != null) {
            contactParam.setSubject(subject);
        }
        String body = createBodyFrom(ade);
        if (body != null) {
            contactParam.setBody(body);
        }
        // Body type is set only when a Body element exists, which is also when the body itself is
        // set.
        BodyType bodyType = createBodyTypeFrom(ade);
        if (bodyType != null) {
            contactParam.setBodyType(bodyType);
        }

        return contactParam;
    }

    /**
     * Unwraps a protocol string element and gives null for a missing element, so callers need no
     * null check of their own.
     */
    private String safe(StringElement stringElement) {
        if (stringElement == null) {
            return null;
        }
        return stringElement.value();
    }

    /**
     * Collects the non-empty category names and creates the list only on the first one. Example:
     * categories "Work", "" and "Home" give [Work, Home]. A Categories element whose entries are
     * all empty or null gives null, the same as having no element.
     */
    @Nullable
    private StringList createCategoriesFrom(ApplicationDataElement.ContactsProperties prop) {
        StringList categoryList = null;
        if (prop.mCategories != null && prop.mCategories.mCategory != null) {
            CategoryElement[] categoryElements = prop.mCategories.mCategory;
            for (CategoryElement element : categoryElements) {
                String category = element.value();
                if (!TextUtils.isEmpty(category)) {
                    if (categoryList == null) {
                        categoryList = new StringList();
                    }
                    categoryList.add(category);
                }
            }
        }
        return categoryList;
    }

    /**
     * Returns the change's ServerId text, or null when the element has none.
     */
    @Nullable
    private String createServerIdFrom(ChangeElement operation) {
        String serverId = null;
        if (operation.mServerId != null) {
            serverId = operation.mServerId.value();
        }
        return serverId;
    }

    /**
     * Builds the subject from Title. An absent Title gives null, while a Title with null or empty
     * text gives "", so the subject is still set.
     */
    @Nullable
    private String createSubjectFrom(ApplicationDataElement.ContactsProperties prop) {
        String subject = null;
        if (prop.mTitle != null) {
            subject = prop.mTitle.value();
            if (TextUtils.isEmpty(subject)) {
                subject = ""; // Empty allowed for contacts
            }
        }
        return subject;
    }

    /**
     * Three cases: no Body gives null; a Body with no Data, or Data with null or empty text, gives
     * ""; otherwise the Data text is returned as is.
     */
    @Nullable
    private String createBodyFrom(ApplicationDataElement ade) {
        String body = null;
        if (ade.mBody != null) {
            if (ade.mBody.mData != null) {
                body = ade.mBody.mData.value();
                if (TextUtils.isEmpty(body)) {
                    body = ""; // Empty body allowed.
                }
            } else {
                body = ""; // Empty body allowed.
            }
        }
        return body;
    }

    /**
     * Returns null when there is no Body; otherwise Text unless the Type value equals HTML's enum
     * value. A Body with no Type, or a Type that is neither plain text nor HTML, therefore ends up
     * as Text.
     */
    @Nullable
    private BodyType createBodyTypeFrom(ApplicationDataElement ade) {
        BodyType bodyType = null;
        if (ade.mBody != null) {
            bodyType = BodyType.Text; // use as default
            if (ade.mBody.mType != null) {
                int value = ade.mBody.mType.enumValue();
                if (value == TypeElement.PLAIN_TEXT.enumValue()) {
                    bodyType = BodyType.Text;
                } else if (value == TypeElement.HTML.enumValue()) {
                    bodyType = BodyType.HTML;
                }
            }
        }
        return bodyType;
    }
}
