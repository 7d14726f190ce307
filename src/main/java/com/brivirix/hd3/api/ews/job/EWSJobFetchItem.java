/*
 * Fetches one or more Exchange items by id through EWS and converts each into the EAS-style email,
 * body and attachment elements used elsewhere. makeupEWSCommand wraps an InternalTask in a
 * FETCH_ITEM command. When that task runs, it calls back into this job's private run, which binds
 * the items with the task's service and appends one FetchResult per item to fetchResults.
 * handleResponse only turns the result carried by the response into an error code. Read
 * getFetchResult after the command has completed, because the list is filled as a side effect of
 * the task, not by handleResponse.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.ews.EWSItemUtils;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.converter.toeas.EwsToEasEmailSyncData;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.model.EWSExtendedProperty;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.model.EASVersion;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.PostItem;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.definition.ExtendedPropertyDefinition;

public class EWSJobFetchItem extends EWSJob {

    /**
     * Filled by run and never cleared, so running the same job again appends a second set of
     * results. If conversion fails partway, the results for items already handled stay in the
     * list.
     */
    private final List<FetchResult> fetchResults = Lists.newArrayList();

    private final AccountEntity account;
    private final List<ItemId> messages;

    /**
     * Batch form: every id in messages is fetched in a single run. The list reference is kept as
     * given.
     */
    public EWSJobFetchItem(Context context, DomainFactory factory, CommandNotifier commandNotifier,
                           AccountEntity account, List<ItemId> messages) {
        super(context, commandNotifier, factory);

        this.account = account;
        this.messages = messages;
    }

    /**
     * Single-item form: the server id is wrapped in a one-element ItemId list so run handles both
     * constructors the same way.
     */
    public EWSJobFetchItem(Context context, DomainFactory factory, CommandNotifier commandNotifier,
                           AccountEntity account, String serverId) throws Exception {
        super(context, commandNotifier, factory);

        this.account = account;
        List<ItemId> ids = Lists.newArrayList();
        ids.add(new ItemId(serverId));
        this.messages = ids;
    }

    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        return result.getErrorCode();
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop) throws IllegalArgumentException, EWSClientException, IOException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException {
        // The task holds this job so it can call the private run and fill fetchResults on it.
        EWSTask task = new InternalTask(mContext, mDomainFactory, this);
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.FETCH_ITEM);
    }

    @Override
    protected int handleResponse(EWSRequest httpRequest, EWSResponse httpResponse) throws EWSResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException, EWSClientException, IOException {
        EWSTaskResult taskResult = httpResponse.getResult();
        return parseElement(taskResult);
    }

    @Override
    public String getErrorDetails() {
        return null;
    }

    public List<FetchResult> getFetchResult() {
        return fetchResults;
    }

    /**
     * Builds a property set of the first-class properties plus the extended properties defined for
     * IPF email items, then binds all requested ids in one batch call. Each bound item is
     * converted with an EAS 16.1 converter and stored with its own unique id as serverId and its
     * parent folder's unique id as collectionId. Any exception propagates to InternalTask.run.
     */
    private void run(ExchangeService service) throws Exception {
        EWSExtendedProperty extendedProperty = EWSExtendedProperty.createProperty(EWSClassType.IPFEmail);
        PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties);

        final List<ExtendedPropertyDefinition> extendedProperties = extendedProperty.getExtendedProperties();
        for (ExtendedPropertyDefinition p : extendedProperties){
            propertySet.add(p);
        }

        ArrayList<Item> items = EWSItemUtils.batchBindToItems(service, messages, propertySet, null);
        EwsToEasEmailSyncData conv = new EwsToEasEmailSyncData(null, null, null, EASVersion.EAS_16_1);

        for (Item item : items) {
            ApplicationDataElement applicationData;
            // Items that are not EmailMessage are cast to PostItem. An item of any other class
            // makes the cast throw, which stops the loop and fails the task with code 2.
            if (item instanceof EmailMessage) {
                applicationData = conv.createApplicationDataFrom((EmailMessage) item);
            } else {
                applicationData = conv.createApplicationDataFrom((PostItem) item);
            }

            final String collectionId = item.getParentFolderId().getUniqueId();
            final String serverId = item.getId().getUniqueId();

            FetchResult fetchResult = new FetchResult();
            fetchResult.setEmail(applicationData.mEmail);
            fetchResult.setAttachments(applicationData.mAttachments);
            fetchResult.setBody(applicationData.mBody);
            fetchResult.setServerId(serverId);
            fetchResult.setCollectionId(collectionId);
            fetchResults.add(fetchResult);
        }
    }


    /**
     * Bridges the command to the job: success or failure of the job's run becomes error code 0 or
     * 2 on one result object, created once per task and reused on each run.
     */
    static class InternalTask extends EWSTask {
        private final EWSJobFetchItem fetchJob;

        private final EWSSimpleTaskResult mTaskResult;

        public InternalTask(Context context, DomainFactory factory, EWSJobFetchItem fetchJob) {
            super(context, factory);
            this.fetchJob = fetchJob;
            mTaskResult = new EWSSimpleTaskResult();
        }

        @Override
        public void run() {
            try {
                fetchJob.run(service);
                mTaskResult.setErrorCode(0);
            } catch (Exception e) {
                e.printStackTrace();
                // The exception is kept on the result so callers can see why the fetch failed, not
                // just that it did.
                mTaskResult.setException(e);
                mTaskResult.setErrorCode(2);
            }
        }

        @Override
        public EWSTaskResult getResult() {
            return mTaskResult;
        }
    }
    /**
     * Holder for one converted item. The element fields are taken straight from the converter's
     * ApplicationDataElement, and the ids come from the bound item.
     */
    public static class FetchResult {
        private ApplicationDataElement.EmailProperties email;
        private BodyElement body;
        private AttachmentsElement attachments;
        private String collectionId;
        private String serverId;

        public RightsManagementLicenseElement getRmLicense() {
            return null;
        }

        public ApplicationDataElement.EmailProperties getEmail() {
            return email;
        }

        public void setEmail(ApplicationDataElement.EmailProperties email) {
            this.email = email;
        }

        public String getCollectionId() {
            return collectionId;
        }

        public void setCollectionId(String collectionId) {
            this.collectionId = collectionId;
        }

        public String getServerId() {
            return serverId;
        }

        public void setServerId(String serverId) {
            this.serverId = serverId;
        }

        public BodyElement getBody() {
            return body;
        }

        public void setBody(BodyElement body) {
            this.body = body;
        }

        public AttachmentsElement getAttachments() {
            return attachments;
        }

        public void setAttachments(AttachmentsElement attachments) {
            this.attachments = attachments;
        }
    }
}
