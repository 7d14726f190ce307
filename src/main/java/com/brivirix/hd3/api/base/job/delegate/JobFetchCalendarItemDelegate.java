/*
 * getCollectionId and getServerId supply the folder and item ids of the fetch, and parseElement
 * applies the parsed ItemOperations reply. parseElement checks the top-level status first, then
 * each Fetch entry in order. For every successful entry it encodes the body data as UTF-8 bytes
 * and passes them to the EML manager for the message.
 */
package com.brivirix.hd3.api.base.job.delegate;

import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.FetchElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.brivirix.hd3.api.base.protocol.namespace.ItemOperations.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Applies the ItemOperations (MIME fetch) result of a meeting message: the fetched MIME goes to
 * the app's EML store, which keeps the meeting (text/calendar) data of the message.
 * parseElement returns the ItemOperations status (1 success, 2 protocol error).
 */
public class JobFetchCalendarItemDelegate {
    private final DomainFactory mDomainFactory;
    private final MailboxEntity mMailbox;
    private final MessageEntity mMessage;

    public JobFetchCalendarItemDelegate(DomainFactory factory, AccountEntity account, MailboxEntity mailbox,
                                        MessageEntity message, HostAuthEntity recvAuth) {
        mDomainFactory = factory;
        mMailbox = mailbox;
        mMessage = message;
    }

    public String getCollectionId() {
        return mMailbox.getServerId();
    }

    public String getServerId() {
        return mMessage.getServerId();
    }

    public int parseElement(ItemOperationsElement element) throws Exception {
        if (element.mStatus != StatusElement.SUCCESS || element.mResponse == null || element.mResponse.mFetch == null) {
            // For example, a top-level SUCCESS with no Response or no Fetch gives PROTOCOL_ERROR
            // (2). Any other top-level status is returned as it is.
            return (element.mStatus == StatusElement.SUCCESS ? StatusElement.PROTOCOL_ERROR : element.mStatus).enumValue();
        }
        for (FetchElement fetch : element.mResponse.mFetch) {
            // The first failing entry stops the loop, but entries saved before it stay saved.
            if (fetch.mStatus != StatusElement.SUCCESS) {
                return fetch.mStatus.enumValue();
            }
            if (fetch.mProperties == null || fetch.mProperties.mBody == null || fetch.mProperties.mBody.mData == null) {
                return StatusElement.PROTOCOL_ERROR.enumValue();
            }
            // The parsed body string is turned back into bytes, as UTF-8, for the store's input
            // stream.
            byte[] mime = fetch.mProperties.mBody.mData.value().getBytes(StandardCharsets.UTF_8);
            // false is the same third argument that MessageBodyFetchHandler passes as fullFetch.
            mDomainFactory.getEmlManager().saveMessage(mMessage, new ByteArrayInputStream(mime), false);
        }
        // An empty Fetch list also gives SUCCESS, with nothing saved.
        return StatusElement.SUCCESS.enumValue();
    }
}
