/*
 * Moves messages to another mailbox folder on the Exchange server, reusing a shared delegate to
 * build the move request and to interpret the results. makeupEWSCommand asks the delegate for a
 * MoveItemsElement and wraps it in the nested EWSMoveItemTask. That task moves each item through
 * the EWS service and records a map from source id to new id, where null means failure.
 * handleResponse turns that map back into SUCCESS or FAILURE response elements and lets the
 * delegate parse them. Per-message outcomes are then read through getResult and the retry flag
 * through isRetry.
 */
package com.brivirix.hd3.api.ews.job;

import android.content.Context;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.job.delegate.JobMoveSyncDelegates;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.api.ews.command.EWSCommandBase;
import com.brivirix.hd3.api.ews.command.EWSCommandGeneral;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.exception.EWSClientException;
import com.brivirix.hd3.domain.model.MoveMessageInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;

public class EWSJobMoveSync extends EWSJob {
    private static final String TAG = EWSJobMoveSync.class.getSimpleName();

    /**
     * Holds the account, messages, target box and retry flag. The request and the result parsing
     * both go through this one instance, so they share its state.
     */
    private JobMoveSyncDelegates mDelegate;

    public EWSJobMoveSync(Context context, CommandNotifier notifier, AccountEntity account,
            List<MoveMessageInfo> messages, MailboxEntity toBox,
            boolean retry, DomainFactory domainFactory) {
        super(context, notifier, domainFactory);
        mDelegate = new JobMoveSyncDelegates(context, notifier, account,
                messages, toBox, retry, domainFactory);
    }

    public HashMap<String, Boolean> getResult() {
        return mDelegate.getResults();
    }

    @Override
    int parseElement(EWSTaskResult result) throws EWSResponseException, IOException {
        // The cast assumes the result came from this class's EWSMoveItemTask.
        EWSMoveItemTask.MoveItemResult taskResult = (EWSMoveItemTask.MoveItemResult) result;
        final List<ResponseElement> responses = Lists.newArrayList();

        // Each entry maps a source message id to its new id, or to null when that move failed.
        final Map<String, String> items = taskResult.getItems();
        for (final String srcMsgId : items.keySet()) {
            String dstMsgId = items.get(srcMsgId);
            try {
                // A null destination id becomes a FAILURE element with no new id; for example,
                // {a→x, b→null} yields SUCCESS(a, x) and FAILURE(b).
                if (dstMsgId == null) {
                    responses.add(ResponseElement.createInstance(StatusElement.FAILURE, srcMsgId, null));
                } else {
                  responses.add(ResponseElement.createInstance(StatusElement.SUCCESS, srcMsgId, dstMsgId));
                }

            } catch (Exception e) {
                // An element that cannot be created is logged and left out, so the delegate never
                // sees that message.
                LogTimber.wtf(e);
                e.printStackTrace();
            }
        }
        try {
            return mDelegate.parseElement(MoveItemsElement.createInstance(responses));
        } catch (Exception e) {
            // Any delegate failure is rethrown as EWSResponseException, which handleResponse
            // passes on to its caller.
            throw new EWSResponseException(e);
        }
    }

    @Override
    public String getErrorDetails() {
        // Always null; per-message failures are reported through getResult instead.
        return null;
    }

    @Override
    protected EWSCommandBase makeupEWSCommand(Properties prop)
            throws IllegalArgumentException, EWSClientException, IOException,
            Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException {
        EWSMoveItemTask task = null;
        try {
            // The delegate's element is cast to MoveItemsElement, the type this task consumes.
            task = new EWSMoveItemTask(mContext, mDomainFactory, (MoveItemsElement) mDelegate.makeElement());
        } catch (Exceptions.UnSupportedJobException e) {
            // An unsupported job reported by the delegate is rethrown as IllegalArgumentException,
            // one of the exceptions this method declares.
            throw new IllegalArgumentException(e);
        }
        return new EWSCommandGeneral(mDomainFactory, prop, task, EWSCommandBase.EWSCommand.MOVE_ITEMS);
    }

    @Override
    protected int handleResponse(EWSRequest request, EWSResponse resp)
            throws EWSResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EWSClientException, IOException  {
        LogTimber.tag(TAG).v("handleResponse()");
        EWSTaskResult result = resp.getResult();
        return parseElement(result);
    }

    public boolean isRetry() {
        return mDelegate.isRetry();
    }

    /*package*/ static class EWSMoveItemTask extends EWSTask {
        /**
         * The move list built by the delegate; run processes its mMove entries one by one.
         */
        private final MoveItemsElement moves;
        /**
         * Null until run finishes. It also stays null if run returns early because there is no
         * move list, so getResult returns null in that case.
         */
        private MoveItemResult mTaskResult;

        public EWSMoveItemTask(final Context context,
                               DomainFactory domainFactory,
                               final MoveItemsElement moveItems) {
            super(context, domainFactory);
            this.moves = moveItems;
        }

        @Override
        public void run() {
            // With no move list, run ends without setting a result.
            if (moves.mMove == null) {
                return;
            }

            final Map<String, String> results = Maps.newHashMap();
            for (MoveElement move : moves.mMove) {
                try {
                    // Moves without a destination mailbox are skipped and get no entry in the
                    // result map, so parseElement reports nothing for them.
                    if (move.mDstMailbox != null) {
                        String dstMsgId = null;
                        // When the destination box carries the owner shared trash flag, the item
                        // goes to the Deleted Items well-known folder instead of mDstFldId.
                        if (move.mDstMailbox.hasOwnerSharedTrashFlag()) {
                            Item item = service.moveItem(
                                    new ItemId(move.mSrcMsgId.value()),
                                    new FolderId(WellKnownFolderName.DeletedItems));

                            if (item != null) {
                                dstMsgId = item.getId().getUniqueId();
                            }

                            // If the service returns no item, the source id is recorded instead,
                            // so the move still counts as SUCCESS under its old id.
                            if (item == null) {
                                dstMsgId = move.mSrcMsgId.value();
                            }

                        } else {
                            Item item = service.moveItem(
                                    new ItemId(move.mSrcMsgId.value()),
                                    new FolderId(move.mDstFldId.value()));

                            // In this branch a missing item or id leaves dstMsgId null, which
                            // parseElement turns into FAILURE.
                            if (item != null && item.getId() !=null) {
                                dstMsgId = item.getId().getUniqueId();
                            }
                        }
                        // The map is keyed by source id, so a repeated source id overwrites the
                        // earlier outcome.
                        results.put(move.mSrcMsgId.value(), dstMsgId);
                    }
                } catch (Exception e) {
                    LogTimber.wtf(e);
                    e.printStackTrace();
                    // An exception on one move is recorded as a null destination, meaning FAILURE,
                    // and the loop carries on with the next move.
                    results.put(move.mSrcMsgId.value(), null);
                }
            }
            mTaskResult = new MoveItemResult(results);
        }

        @Override
        public EWSTaskResult getResult() {
            return mTaskResult;
        }

        /*package*/ static class MoveItemResult implements EWSTaskResult {
            /**
             * Maps each source message id to its new id; a null value marks a failed move.
             */
            private Map<String, String> items;

            public MoveItemResult(Map<String, String> items) {
                this.items = items;
            }

            public Map<String, String> getItems() {
                return items;
            }

            @Override
            public int getErrorCode() {
                // Always zero; failures are carried in the map values, not in the error code.
                return 0;
            }

            @Override
            public void setErrorCode(int errCode) {

            }

            @Override
            public Exception getException() {
                // Always null, and the setters below ignore their arguments.
                return null;
            }

            @Override
            public void setException(Exception e) {

            }
        }
    }
}
