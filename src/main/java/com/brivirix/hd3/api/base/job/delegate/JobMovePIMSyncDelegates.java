/*
 * Adapts PIM item moves to the shared MoveResponses helpers, the same way the message mover does,
 * but each move is finished through PIMManager.finishMove. makeElement builds the MoveItems
 * request from mInfos toward mDstBox. The caller sends that request, then passes the reply to
 * parseElement, which fills mResult as it goes, so getResult means something only after
 * parseElement has run. The canRetry flag decides whether a failed item is left pending or
 * finished with a null server id.
 */
package com.brivirix.hd3.api.base.job.delegate;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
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
    /**
     * Keyed by the source server id taken from each response; a later response for the same id
     * overwrites the earlier entry.
     */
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
        // Builds one MoveElement per info, in list order, all aimed at mDstBox; an empty list
        // yields a request with no moves.
        return MoveResponses.request(mInfos, PIMInfo::getServerId, PIMInfo::getSrcFolderId, mDstBox);
    }

    /** Returns 0 when every move succeeded, else the MoveItems failure status. */
    public int parseElement(MoveItemsElement element) throws Exception {
        // Example: with mCanRetry false, a failed response for server id X still calls
        // finishMove(info, mDstBox, null) for the info whose id is X, rolling it back. With
        // mCanRetry true, that info is left alone.
        return MoveResponses.apply(element, mInfos, PIMInfo::getServerId, mCanRetry, mResult,
                (info, newServerId) -> mPIMManager.finishMove(info, mDstBox, newServerId));
    }

    /** Source server id to whether that item was moved. */
    public HashMap<String, Boolean> getResult() {
        return mResult;
    }
}
