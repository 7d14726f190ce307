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
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.utils.HtmlToTextConverter;

import java.io.IOException;

import microsoft.exchange.webservices.data.core.enumeration.property.BodyType;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.property.complex.MessageBody;

public class EwsToEasTodoSyncData extends AbstractEasSyncData implements IEwsToEasSyncData, EwsToEasDelegate.ItemFactory {
    private static final String TAG = "EwsToEasTodoSyncData";
    private final EwsToEasDelegate mDelegate;

    public EwsToEasTodoSyncData(final EWSTaskUpSyncFolderItems.UpSyncFolderItemResult upSyncResult, final DownSyncFolderItemsResult downSyncResult, final EWSTaskDownAvailabilityFolderItems.DownAvailabilityItemsResult availabilityItemsResult, final EASVersion easVersion) {
        super(upSyncResult, downSyncResult, availabilityItemsResult, easVersion);
        // Same wiring as the notes converter, but with the TASKS class, so the delegate's elements
        // are tagged as tasks.
        mDelegate = new EwsToEasDelegate(ClassElement.TASKS, TAG, this, upSyncResult, downSyncResult);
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

    @Override
    public SyncElement build() throws IOException {
        return super.getSyncElement();
    }

    @Override
    public ApplicationDataElement createApplicationDataFrom(Item item) throws Exception {
        // Any item that is not a Task yields null rather than an exception.
        if (!(item instanceof Task)) {
            return null;
        }

        return createApplicationDataFrom((Task) item);
    }

    private ApplicationDataElement createApplicationDataFrom(Task item) throws Exception {
        MessageBody body = item.getBody();
        BodyType bodyType = body.getBodyType();
        String bodyStr = MessageBody.getStringFromMessageBody(body);

        // A body with no text becomes an empty string.
        if (bodyStr == null) {
            bodyStr = "";
        }

        // A missing body type counts as plain text.
        if (bodyType == null) {
            bodyType = BodyType.Text;
        }

        // HTML is converted to plain text and the type reset, so after this step the body is
        // always sent as plain text.
        if (bodyType == BodyType.HTML) {
            bodyStr = HtmlToTextConverter.convertHtmlToPlainText(bodyStr);
            bodyType = BodyType.Text;
        }

        // One mapper per item reads the EWS task and supplies each Tasks field below.
        final TodoEwsToEasMapper mapper = new TodoEwsToEasMapper(item);

        // Arguments are positional and must match the TasksProperties constructor order; the null
        // slots are fields this converter leaves unset, and shifting any argument would put a
        // value under the wrong element.
        ApplicationDataElement.TasksProperties properties = new ApplicationDataElement.TasksProperties(
                null,
                null,
                null,
                mapper.getCategories(),
                mapper.getComplete(),
                mapper.getDateCompleted(),
                mapper.getDueDate(),
                mapper.getImportance(),
                mapper.isRecurring(),
                mapper.getRecurrence(),
                mapper.getReminderSet(),
                mapper.getReminderTime(),
                null,
                mapper.getSensitivity(),
                mapper.getStartDate(),
                mapper.getSubject(),
                mapper.getUtcDueDate(),
                mapper.getUtcStartDate(),
                mapper.getExtraTask());
        // bodyType is Text by this point, so the ternary selects PLAIN_TEXT.
        return ApplicationDataElement.createInstance(
                properties,
                bodyStr,
                bodyType == BodyType.Text ? TypeElement.PLAIN_TEXT.value() : TypeElement.HTML.value());
    }
}
