/*
 * Turns ActiveSync note add and change elements into EWS note item parameters, set up like the
 * contact and email converters. The delegate, built with this object as its ItemFactory, produces
 * the delete, add and update param lists that the get*Params methods return. createItemParam sets
 * the client id for an add or the server item id for a change, then categories, subject, body and
 * body type. Subject, body and body type are set only when their helpers return non-null, while
 * categories are set even when null.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.Notes.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSNoteParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;

import java.io.IOException;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class EasToEWSNotesSyncData extends AbstractEWSSyncData implements IEasToEwsSyncData, EasToEwsDelegate.ItemFactory {

    private static final String TAG = "EasToEWSNotesSyncData";

    /**
     * Assigned only in the constructor and not reassigned anywhere in this class.
     */
    private EasToEwsDelegate delegate;

    public EasToEWSNotesSyncData(
            final String klass,
            final List<AddElement> addList,
            final List<ChangeElement> changeList,
            final List<DeleteElement> deleteList,
            List<ChangeElement> occurrenceChangeList,
            List<DeleteElement> occurrenceDeleteList) {
        super(klass, addList, changeList, deleteList, occurrenceChangeList, occurrenceDeleteList);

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
     * Returns the narrower EWSNoteParam, which the override allows as a covariant return type. The
     * operation must be an AddElement in add mode and a ChangeElement otherwise, with non-null
     * application data and Notes properties.
     */
    @Override
    public EWSNoteParam createItemParam(Object operation, boolean isAddMode) {
        EWSNoteParam noteParam = new EWSNoteParam();

        ApplicationDataElement ade = isAddMode ? ((AddElement)operation).mApplicationData : ((ChangeElement)operation).mApplicationData;
        ApplicationDataElement.NotesProperties notes = isAddMode? ((AddElement)operation).mApplicationData.mNotes : ((ChangeElement)operation).mApplicationData.mNotes;

        // An add is identified by its client id and a change by its server id.
        if (isAddMode) {
            noteParam.setClientId(safe(((AddElement) operation).mClientId));
        } else {
            String id = createServerIdFrom((ChangeElement) operation);
            noteParam.setItemId(id);
        }

        // Always set, so a note with no non-empty categories gets null categories.
        StringList categoryList = createCategoriesFrom(notes);
        noteParam.setCategories(categoryList);

        String subject = createSubjectFrom(notes);
        if (subject != null) {
            noteParam.setSubject(subject);
        }
        String body = createBodyFrom(ade);
        if (body != null) {
            noteParam.setBody(body);
        }
        BodyType bodyType = createBodyTypeFrom(ade);
        if (bodyType != null) {
            noteParam.setBodyType(bodyType);
        }

        return noteParam;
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
     * Returns the change's ServerId text, or null when it is absent.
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
     * An absent Subject gives null, so no subject is set. A Subject with null or empty text gives
     * "".
     */
    @Nullable
    private String createSubjectFrom(ApplicationDataElement.NotesProperties prop) {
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
     * An absent Body gives null. A Body with no Data, or Data with null or empty text, gives "".
     * Otherwise the text is returned unchanged.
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
     * Returns null without a Body. Otherwise it is HTML only when Type equals HTML's enum value,
     * and Text in every other case, including when Type is missing.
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

    @Nullable
    private StringList createCategoriesFrom(ApplicationDataElement.NotesProperties prop) {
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

}
