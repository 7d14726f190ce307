/*
 * Turns ActiveSync email add and change elements into EWS email item parameters, wired the same
 * way as the contacts converter. The constructor shares the operation lists with the base class
 * and with an EasToEwsDelegate that uses this object as its ItemFactory, and the get*Params
 * methods return the delegate's results. createItemParam sets the client or server id, read state,
 * flag, categories, subject and body, then attachments and any draft body. Attachment additions
 * are read in both add and change mode, while attachment deletions are read only for a change.
 * Most optional values come back as null so their setters are skipped, but categories are always
 * set, possibly to null.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Email.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.model.EWSFlagged;
import com.brivirix.hd3.api.ews.task.model.EWSAttachmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSEmailParam;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;

import java.io.IOException;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class EasToEWSEmailSyncData extends AbstractEWSSyncData implements IEasToEwsSyncData, EasToEwsDelegate.ItemFactory {

    private static final String TAG = "EWSCalendarSyncData";

    private final EasToEwsDelegate delegate;

    public EasToEWSEmailSyncData(
            final String klass,
            final List<AddElement> addList,
            final List<ChangeElement> changeList,
            final List<DeleteElement> deleteList,
            List<ChangeElement> occurrenceChangeList,
            List<DeleteElement> occurrenceDeleteList) {
        super(klass, addList, changeList, deleteList, occurrenceChangeList, occurrenceDeleteList);

        // The delegate reads the same lists given to the base class and receives this object as
        // its ItemFactory.
        this.delegate = new EasToEwsDelegate(TAG, addList, changeList, deleteList,
                occurrenceChangeList, occurrenceDeleteList, this);
    }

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

    @Override
    public EWSTaskRequestParam build() throws IOException {
        return getEWSTaskRequestParam();
    }

    /**
     * The operation must be an AddElement in add mode and a ChangeElement otherwise, with non-null
     * application data and Email properties, since all of these are cast or dereferenced without
     * checks.
     */
    @Override
    public EWSItemParam createItemParam(Object operation, boolean isAddMode) {

        EWSEmailParam emailParam = new EWSEmailParam();

        ApplicationDataElement ade = isAddMode ? ((AddElement)operation).mApplicationData : ((ChangeElement)operation).mApplicationData;
        ApplicationDataElement.EmailProperties email = isAddMode ? ((AddElement)operation).mApplicationData.mEmail : ((ChangeElement)operation).mApplicationData.mEmail;

        if (isAddMode) {
            emailParam.setClientId(safe(((AddElement) operation).mClientId));
        } else {
            String id = createServerIdFrom((ChangeElement) operation);
            emailParam.setItemId(id);
        }

        // Read, flagged, Category
        if (email.mRead != null) {
            // Read is true only when the element's enum value is 1, and any other value marks the
            // item unread. A missing Read element leaves the read state unset.
            emailParam.setRead(email.mRead.enumValue() == 1);
        }

        if (email.mFlag != null) {

            // The whole flag element is handed to EWSFlagged, and only when a Flag element is
            // present.
            emailParam.setFlagged(new EWSFlagged(email.mFlag));
        }

        StringList categoryList = createCategoriesFrom(email);
        emailParam.setCategories(categoryList);

        String subject = createSubjectFrom(email);
        if (subject != null) {
            emailParam.setSubject(subject);
        }
        String body = createBodyFrom(ade);
        if (body != null) {
            emailParam.setBody(body);
        }
        BodyType bodyType = createBodyTypeFrom(ade);
        if (bodyType != null) {
            emailParam.setBodyType(bodyType);
        }

        // Both arrays stay null unless the helpers find entries, which lets the null checks below
        // skip empty attachment lists.
        EWSAttachmentParam[] addAttachments = null;
        EWSAttachmentParam[] deleteAttachments = null;

        // Deletions are read only for a change, while additions are read in both modes.
        if (isAddMode) {
            addAttachments = createAddAttachmentParamFrom(ade);
        } else {
            addAttachments = createAddAttachmentParamFrom(ade);
            deleteAttachments = createDeleteAttachmentParamFrom(ade);
        }

        if (addAttachments != null) {
            emailParam.setAddAttachments(addAttachments);
        }

        if (deleteAttachments != null) {
            emailParam.setDeleteAttachments(deleteAttachments);
        }

        // The draft body is passed through as is when present.
        if (email.mDraftBody != null) {
            emailParam.setDraftBody(email.mDraftBody);
        }

        return emailParam;
    }

    /**
     * Gives null for a missing element and its text otherwise. Here it is used only for the client
     * id.
     */
    private String safe(StringElement stringElement) {
        if (stringElement == null) {
            return null;
        }
        return stringElement.value();
    }

    /**
     * Keeps only non-empty category names and returns null when none remain. For example, "Red"
     * and "" give [Red], while only "" gives null.
     */
    @Nullable
    private StringList createCategoriesFrom(ApplicationDataElement.EmailProperties prop) {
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
     * Returns null when the change carries no ServerId, in which case setItemId receives null.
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
     * A missing Subject yields null and no subject is set. A Subject with null or empty text
     * yields "".
     */
    @Nullable
    private String createSubjectFrom(ApplicationDataElement.EmailProperties prop) {
        String subject = null;
        if (prop.mSubject != null) {
            subject = prop.mSubject.value();
            if (TextUtils.isEmpty(subject)) {
                subject = ""; // Empty subject allowed.
            }
        }
        return subject;
    }

    /**
     * A missing Body yields null, and a Body without Data yields "". Otherwise it returns the Data
     * text, with null turned into "".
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
     * Follows the body: null without a Body. Otherwise it is HTML only when Type matches HTML's
     * enum value, and Text in every other case, including a missing Type.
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

    /**
     * Maps each attachment Add element to a param carrying its client id, content, display name
     * and inline flag, in input order. Returns null instead of an empty array when there is no
     * Attachments or Add element, or when the list is empty. Every Add entry must have ClientId,
     * Content with an NxDataType attribute, DisplayName and Method, as each is read without a null
     * check.
     */
    private EWSAttachmentParam[] createAddAttachmentParamFrom(ApplicationDataElement ade) {
        List<EWSAttachmentParam> attachments = Lists.newArrayList();

        if (ade != null && ade.mAttachments != null && ade.mAttachments.mAdd != null) {
            com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement[] addElements = ade.mAttachments.mAdd;
            for (com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AddElement add : addElements) {
                String clientId = add.mClientId.value();
                String data = add.mContent.value();
                String type = add.mContent.getAttribute("NxDataType").getValue();
                String fileName = add.mDisplayName.value();
                int method = add.mMethod.enumValue();
                // The NxDataType attribute is compared case-insensitively, so "ContentUri" and
                // "contenturi" both set isContentUri, and any other type leaves it false.
                boolean isContentUri = "ContentUri".equalsIgnoreCase(type);
                // method 6 marks an inline attachment
                boolean isInline = (method == 6);
                EWSAttachmentParam param = new EWSAttachmentParam(clientId, isContentUri, data, fileName, isInline);

                attachments.add(param);
            }
        }

        if (!attachments.isEmpty()) {
            return attachments.toArray(new EWSAttachmentParam[0]);
        }
        return null;
    }

    /**
     * Maps each attachment Delete element to a param built from its file reference alone, keeping
     * input order. Returns null when there is nothing to delete.
     */
    private EWSAttachmentParam[] createDeleteAttachmentParamFrom(ApplicationDataElement ade) {
        List<EWSAttachmentParam> attachments = Lists.newArrayList();

        if (ade != null && ade.mAttachments != null && ade.mAttachments.mDelete != null) {
            com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement[] deleteAttachments = ade.mAttachments.mDelete;
            for (com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.DeleteElement delete : deleteAttachments) {
                String fileReference = delete.mFileReference.value();

                EWSAttachmentParam param = new EWSAttachmentParam(fileReference);
                attachments.add(param);
            }
        }

        if (!attachments.isEmpty()) {
            return attachments.toArray(new EWSAttachmentParam[0]);
        }
        return null;
    }

}
