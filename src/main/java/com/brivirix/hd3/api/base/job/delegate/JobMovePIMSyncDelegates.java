package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.PIMManager;
import com.brivirix.hd3.domain.model.PIMInfo;

import java.util.HashMap;
import java.util.List;

/**
 * PIM (event, contact, task, note) counterpart of JobMoveSyncDelegates: builds the MoveItems
 * request and applies the response through the app's PIM store.
 */
public class JobMovePIMSyncDelegates {
    private final List<PIMInfo> mInfos;
    private final MailboxEntity mDstBox;
    private final boolean mCanRetry;
    private final PIMManager mPIMManager;
    private final HashMap<String, Boolean> mResult = new HashMap<>();

    /** mailboxKind: MailboxEntity.getKindMailbox of the destination. */
    public JobMovePIMSyncDelegates(Context context, CommandNotifier notifier, AccountEntity account, List<PIMInfo> infos,
                                   MailboxEntity dstBox, boolean canRetry, int mailboxKind, DomainFactory factory) {
        mInfos = infos;
        mDstBox = dstBox;
        mCanRetry = canRetry;
        mPIMManager = factory.getPIMManager();
    }

    public MoveItemsElement makeElement() {
        MoveElement[] moves = new MoveElement[mInfos.size()];
        for (int i = 0; i < moves.length; i++) {
            PIMInfo info = mInfos.get(i);
            moves[i] = MoveElement.createInstance(info.getServerId(), info.getSrcFolderId(), mDstBox.getServerId(), mDstBox);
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
            mResult.put(srcId, moved);
            if (!moved) {
                status = StatusElement.FAILURE.enumValue();
            }
            for (PIMInfo info : mInfos) {
                if (srcId.equals(info.getServerId()) && (moved || !mCanRetry)) {
                    mPIMManager.finishMove(info, mDstBox, moved ? response.mDstMsgId.value() : null);
                }
            }
        }
        return status;
    }

    /** Source server id to whether that item was moved. */
    public HashMap<String, Boolean> getResult() {
        return mResult;
    }
}
