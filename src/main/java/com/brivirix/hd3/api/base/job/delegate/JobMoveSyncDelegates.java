/*
 * Adapts pending message moves to the shared MoveResponses helpers. makeElement turns the
 * MoveMessageInfo list into one MoveItems request aimed at mToBox. parseElement feeds the server's
 * reply back, recording each outcome in mResults and finishing moves through
 * MessageRepository.finishMove. Call makeElement before sending and parseElement after; getResults
 * is read last.
 */
package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;

import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.MoveMessageInfo;
import com.brivirix.hd3.domain.repository.MessageRepository;

import java.util.HashMap;
import java.util.List;

/**
 * Builds the MoveItems request for pending message moves into one mailbox and applies the
 * response: a moved message gets its new server id; a failed one stays pending when the move
 * may be retried, otherwise it goes back to its source folder.
 */
public class JobMoveSyncDelegates {
    private final List<MoveMessageInfo> mInfos;
    private final MailboxEntity mToBox;
    private final boolean mRetry;
    private final MessageRepository mMessageRepository;
    /**
     * Filled only by parseElement, keyed by the source server id of each response.
     */
    private final HashMap<String, Boolean> mResults = new HashMap<>();

    public JobMoveSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account,
                                List<MoveMessageInfo> infos, MailboxEntity toBox, boolean retry, DomainFactory factory) {
        mInfos = infos;
        mToBox = toBox;
        mRetry = retry;
        mMessageRepository = factory.getMessageRepository();
    }

    public MoveItemsElement makeElement() throws Exceptions.UnSupportedJobException {
        // Refuses to build a request when there is nothing to move or no destination, so the
        // caller gets UnSupportedJobException instead of sending an empty MoveItems.
        if (mToBox == null || mInfos == null || mInfos.isEmpty()) {
            throw new Exceptions.UnSupportedJobException("no message to move");
        }
        return MoveResponses.request(mInfos, MoveMessageInfo::getServerId, MoveMessageInfo::getSrcFolderId, mToBox);
    }

    /** Returns 0 when every move succeeded, else the MoveItems failure status. */
    public int parseElement(MoveItemsElement element) throws Exception {
        // Example: responses a=SUCCESS with new id a2 and b=failure, with mRetry true. mResults
        // becomes {a=true, b=false}, only a's info is finished (with a2), and the return is
        // FAILURE's status. A message whose server id no response names is not touched.
        return MoveResponses.apply(element, mInfos, MoveMessageInfo::getServerId, mRetry, mResults,
                (info, newServerId) -> mMessageRepository.finishMove(info, mToBox, newServerId));
    }

    /** Source server id to whether that message was moved. */
    public HashMap<String, Boolean> getResults() {
        // Returns the live map, not a copy; it stays empty until parseElement has run.
        return mResults;
    }

    public boolean isRetry() {
        return mRetry;
    }
}
