/*
 * Converts EAS task add and change elements into EWS to-do item parameters for an upsync. The
 * constructor passes the five element lists to an EasToEwsDelegate and registers itself as the
 * delegate's ItemFactory. When getAddParams or getUpdateParams run, the delegate calls back into
 * createItemParam once per element, with a flag saying whether that element is an AddElement or a
 * ChangeElement. Delete elements become id-only params inside the delegate and never reach this
 * class. build returns the base class's getEWSTaskRequestParam.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import android.text.TextUtils;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.TypeElement;
import com.brivirix.hd3.api.base.protocol.namespace.BooleanElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.CategoryElement;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.ImportanceElement;
import com.brivirix.hd3.api.base.protocol.namespace.Tasks.SensitivityElement;
import com.brivirix.hd3.api.ews.task.model.EWSIdParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;
import com.brivirix.hd3.api.ews.task.model.EWSTodoParam;

import java.io.IOException;
import java.util.List;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.enumeration.property.Importance;
import microsoft.exchange.webservices.data.core.enumeration.property.Sensitivity;
import microsoft.exchange.webservices.data.property.complex.StringList;

public class EasToEWSTodoSyncData extends AbstractEWSSyncData implements IEasToEwsSyncData, EasToEwsDelegate.ItemFactory {
    private static final String TAG = "EasToEWSTodoSyncData";
    /**
     * Holds the same list references that the base constructor receives, so the base class and the
     * delegate read the same elements.
     */
    private final EasToEwsDelegate delegate;

    public EasToEWSTodoSyncData(String klass,
                                List<AddElement> add,
                                List<ChangeElement> change,
                                List<DeleteElement> delete,
                                List<ChangeElement> occurrenceChange,
                                List<DeleteElement> occurrenceDelete) {
        super(klass, add, change, delete, occurrenceChange, occurrenceDelete);
        // Passing this before construction ends is harmless here because the delegate only stores
        // the factory. createItemParam runs only when one of the getters is called.
        delegate = new EasToEwsDelegate(TAG, add, change, delete, occurrenceChange, occurrenceDelete, this);
    }

    @Override
    public List<EWSIdParam> getDeleteParams() {
        return delegate.getDeleteParams();
    }

    @Override
    public List<EWSItemParam> getAddParams() {
        return delegate.getAddParams();
    }

    @Override
    public List<EWSItemParam> getUpdateParams() {
        return delegate.getUpdateParams();
    }

    @Override
    public EWSTaskRequestParam build() throws IOException {
        return getEWSTaskRequestParam();
    }

    /**
     * The element must be an AddElement when isAddOperation is true and a ChangeElement otherwise,
     * or the casts throw ClassCastException. Its application data and tasks properties must be
     * non-null, because tasks is dereferenced without a check.
     */
    @Override
    public EWSItemParam createItemParam(Object element, boolean isAddOperation) {
        EWSTodoParam params = new EWSTodoParam();

        ApplicationDataElement data;
        ApplicationDataElement.TasksProperties tasks;

        String serverId = null;

        if (isAddOperation) {
            data = ((AddElement)element).mApplicationData;
        } else {
            data = ((ChangeElement)element).mApplicationData;
        }

        if (isAddOperation) {
            tasks = ((AddElement)element).mApplicationData.mTasks;
        } else {
            tasks = ((ChangeElement)element).mApplicationData.mTasks;
        }

        if (isAddOperation) {
            // Adds carry only a client id, since the server has not assigned an item id yet.
            params.setClientId(safe(((AddElement) element).mClientId));
        } else {
            // Changes are addressed by server id, which stays null when the change element has no
            // server id.
            serverId = createServerIdFrom(((ChangeElement)element));
            params.setItemId(serverId);
        }

        // Each optional element goes through safe, so an element the client did not send becomes
        // null rather than false or an empty string.
        params.setDateCompleted(safe(tasks.mDateCompleted));
        params.setComplete(safe(tasks.mComplete));
        params.setDueDate(safe(tasks.mDueDate));
        params.setUtcDueDate(safe(tasks.mUtcDueDate));
        params.setStartDate(safe(tasks.mStartDate));
        params.setUtcStartDate(safe(tasks.mUtcStartDate));
        params.setRecurring(safe(tasks.mIsRecurring));
        params.setReminderSet(safe(tasks.mReminderSet));
        params.setReminderTime(safe(tasks.mReminderTime));

        // The task status is set only when extra task data is present. Otherwise the param keeps
        // whatever default it has.
        if (tasks.mExtraTask != null) {
            params.setTaskStatus(tasks.mExtraTask.getStatus());
        }

        // Importance starts at Normal, and only the exact LOW or HIGH constants change it. A null
        // importance or any other value is sent as Normal.
        Importance importance = Importance.Normal;
        if (tasks.mImportance != null) {
            if (tasks.mImportance == ImportanceElement.LOW) {
                importance = Importance.Low;
            } else if (tasks.mImportance == ImportanceElement.HIGH) {
                importance = Importance.High;
            }
        }
        params.setImportance(importance);

        // Sensitivity works the same way: only PERSONAL, PRIVATE or CONFIDENTIAL override the
        // Normal default.
        Sensitivity sensitivity = Sensitivity.Normal;
        if (tasks.mSensitivity != null) {
            if (tasks.mSensitivity == SensitivityElement.PERSONAL) {
                sensitivity = Sensitivity.Personal;
            } else if (tasks.mSensitivity == SensitivityElement.PRIVATE) {
                sensitivity = Sensitivity.Private;
            } else if (tasks.mSensitivity == SensitivityElement.CONFIDENTIAL) {
                sensitivity = Sensitivity.Confidential;
            }
        }
        params.setSensitivity(sensitivity);

        params.setRecurrence(tasks.mRecurrence);

        // category list.
        StringList categories = createCategoriesFrom(tasks);
        // This is null when the task has no non-empty categories.
        params.setCategories(categories);

        //  Subject
        String subject = createSubjectFrom(tasks);
        // Null means the subject element was absent, so the field is left unset. A present but
        // empty subject arrives as "" and is set.
        if (subject != null) {
            params.setSubject(subject);
        }

        // Body
        String body = createBodyFrom(data);
        // The body follows the same rule: null leaves it unset, while "" is sent explicitly.
        if (body != null) {
            params.setBody(body);
        }

        // BodyType
        BodyType bodyType = createBodyTypeFrom(data);
        // A body type is chosen only when a body element exists, so it is never set without one.
        if (bodyType != null) {
            params.setBodyType(bodyType);
        }


        return params;
    }

    /**
     * Returns a boxed Boolean so that a missing element can stay null.
     */
    private Boolean safe(BooleanElement element) {
        if (element == null) {
            return null;
        }

        return element.booleanValue();
    }

    private String safe(StringElement element) {
        if (element == null) {
            return null;
        }

        return element.value();
    }

    /**
     * Builds the list lazily and skips null or empty values, returning null instead of an empty
     * list. For example, categories "Work", "" and "Home" give [Work, Home], and "" alone gives
     * null.
     */
    private StringList createCategoriesFrom(ApplicationDataElement.TasksProperties prop) {
        StringList categoryList = null;

        if (prop.mCategories != null && prop.mCategories.mCategory != null) {
            for (CategoryElement category : prop.mCategories.mCategory) {
                String value = category.value();

                if (!TextUtils.isEmpty(value)) {
                    if (categoryList == null) {
                        categoryList = new StringList();
                    }

                    categoryList.add(value);
                }
            }
        }

        return categoryList;
    }

    /**
     * Returns null when the change carries no server id.
     */
    private String createServerIdFrom(ChangeElement change) {
        String value = null;

        if (change.mServerId != null) {
            value = change.mServerId.value();
        }

        return value;
    }

    /**
     * An absent subject element gives null. A present element whose value is null or empty gives
     * "". For example, an empty subject tag yields "", which lets a change clear the subject.
     */
    private String createSubjectFrom(ApplicationDataElement.TasksProperties prop) {
        String value = null;
        if (prop.mSubject != null) {
            value = prop.mSubject.value();

            if (TextUtils.isEmpty(value)) {
                value = "";
            }
        }

        return value;
    }

    /**
     * There are three cases. With no body element the result is null. With a body element but no
     * data the result is "". Otherwise the result is the data value, with null or empty turned
     * into "".
     */
    private String createBodyFrom(ApplicationDataElement data) {
        String value = null;
        if (data.mBody != null) {
            if (data.mBody.mData != null) {
                value = data.mBody.mData.value();
                if (TextUtils.isEmpty(value)) {
                    value = "";
                }
            } else {
                value = "";
            }
        }

        return value;
    }

    /**
     * With no body element the result is null. With a body element the default is Text, and only a
     * type equal to the HTML enum value switches it to HTML. Any other type, such as neither plain
     * text nor HTML, stays Text.
     */
    private BodyType createBodyTypeFrom(ApplicationDataElement data) {
        BodyType value = null;
        if (data.mBody != null) {
            value = BodyType.Text;

            if (data.mBody.mType != null) {
                int type = data.mBody.mType.enumValue();

                if (type == TypeElement.PLAIN_TEXT.enumValue()) {
                    value = BodyType.Text;
                } else if (type == TypeElement.HTML.enumValue()) {
                    value = BodyType.HTML;
                }
            }
        } else {
            value = null;
        }

        return value;
    }
}
