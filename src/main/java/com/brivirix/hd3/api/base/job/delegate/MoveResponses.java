/*
 * Holds the two generic steps both move delegates share. request maps each pending item to a
 * MoveElement through the serverId and srcFolderId accessors. apply walks the server's per-item
 * responses, records each outcome and hands finished items to a Finisher. The accessor functions
 * let one implementation serve MoveMessageInfo and PIMInfo alike, and the private constructor
 * keeps the class from being instantiated.
 */
package com.brivirix.hd3.api.base.job.delegate;

import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.MoveItemsElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.ResponseElement;
import com.brivirix.hd3.api.base.protocol.namespace.MoveItems.StatusElement;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** The MoveItems request and response handling shared by the message and PIM move delegates. */
final class MoveResponses {
    /** Ends one pending move; newServerId null rolls it back. */
    interface Finisher<I> {
        void finish(I info, String newServerId);
    }

    private MoveResponses() {
    }

    static <I> MoveItemsElement request(List<I> infos, Function<I, String> serverId, Function<I, String> srcFolderId,
                                        MailboxEntity dst) {
        MoveElement[] moves = new MoveElement[infos.size()];
        for (int i = 0; i < moves.length; i++) {
            I info = infos.get(i);
            // Every element carries the destination's server id, and the destination MailboxEntity
            // is passed along as well.
            moves[i] = MoveElement.createInstance(serverId.apply(info), srcFolderId.apply(info), dst.getServerId(), dst);
        }
        return MoveItemsElement.createInstance(moves);
    }

    /**
     * Records each response in results and finishes the moved items (and the failed ones when the
     * move may not be retried). Returns 0 when every move succeeded, else the MoveItems failure status.
     */
    static <I> int apply(MoveItemsElement element, List<I> infos, Function<I, String> serverId, boolean retry,
                         Map<String, Boolean> results, Finisher<I> finisher) {
        int status = 0;
        // A reply with no response list counts as success: 0 is returned, and results and the
        // items are left as they were.
        if (element.mResponse == null) {
            return status;
        }
        for (ResponseElement response : element.mResponse) {
            String srcId = response.mSrcMsgId.value();
            boolean moved = response.mStatus == StatusElement.SUCCESS;
            results.put(srcId, moved);
            if (!moved) {
                // Any single failure makes the whole call return FAILURE's enum value, but the
                // loop goes on so every response is still recorded.
                status = StatusElement.FAILURE.enumValue();
            }
            // Matches every item by server id, so two items sharing an id are both finished with
            // the same response; items no response names are left untouched.
            for (I info : infos) {
                if (srcId.equals(serverId.apply(info)) && (moved || !retry)) {
                    // Example: with retry false, a failed response for id X finishes X's item with
                    // null, which the Finisher treats as a rollback; with retry true, that item is
                    // skipped.
                    finisher.finish(info, moved ? response.mDstMsgId.value() : null);
                }
            }
        }
        return status;
    }
}
