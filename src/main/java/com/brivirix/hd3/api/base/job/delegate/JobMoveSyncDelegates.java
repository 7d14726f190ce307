package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;

import com.brivirix.hd3.api.base.exception.Exceptions;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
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
    private final HashMap<String, Boolean> mResults = new HashMap<>();

    public JobMoveSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account,
                                List<MoveMessageInfo> infos, MailboxEntity toBox, boolean retry, DomainFactory factory) {
        mInfos = infos;
        mToBox = toBox;
        mRetry = retry;
        mMessageRepository = factory.getMessageRepository();
    }

    public MoveItemsElement makeElement() throws Exceptions.UnSupportedJobException {
        if (mToBox == null || mInfos == null || mInfos.isEmpty()) {
            throw new Exceptions.UnSupportedJobException("no message to move");
        }
        MoveElement[] moves = new MoveElement[mInfos.size()];
        for (int i = 0; i < moves.length; i++) {
            MoveMessageInfo info = mInfos.get(i);
            moves[i] = MoveElement.createInstance(info.getServerId(), info.getSrcFolderId(), mToBox.getServerId(), mToBox);
        }
        return MoveItemsElement.createInstance(moves);
    }

    /** Returns 0 when every move succeeded, else the MoveItems failure status. */
    public int parseElement(MoveItemsElement element) throws Exception {
        int status = 0;
        if (element.mResponse == null) {
            return status;
        }
        for (ResponseElement response : element.mResponse) {
            String srcId = response.mSrcMsgId.value();
            boolean moved = response.mStatus == StatusElement.SUCCESS;
            mResults.put(srcId, moved);
            if (!moved) {
                status = StatusElement.FAILURE.enumValue();
            }
            for (MoveMessageInfo info : mInfos) {
                if (srcId.equals(info.getServerId()) && (moved || !mRetry)) {
                    mMessageRepository.finishMove(info, mToBox, moved ? response.mDstMsgId.value() : null);
                }
            }
        }
        return status;
    }

    /** Source server id to whether that message was moved. */
    public HashMap<String, Boolean> getResults() {
        return mResults;
    }

    public boolean isRetry() {
        return mRetry;
    }
}
