/*
 * Models a MoveItems exchange. A request is a MoveItemsElement holding MoveElement entries, each
 * naming the source item, source folder, destination folder and the local destination mailbox. A
 * reply is a MoveItemsElement holding one ResponseElement per move, with its status and new id.
 * Each createInstance overload fills only one of mMove and mResponse, so the other stays null.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import com.brivirix.hd3.domain.entity.MailboxEntity;

import java.util.List;

/** MoveItems namespace: request {@code MoveItems > Move*}, response {@code MoveItems > Response*}. */
public final class MoveItems {

    private MoveItems() {
    }

    /** MoveItems status (MS-ASCMD): 3 success, 5 failure. */
    public static class StatusElement extends EnumerationElement {
        /**
         * The private constructor means these two are the only status instances, so == is enough
         * to tell success from failure.
         */
        public static final StatusElement SUCCESS = new StatusElement("3");
        public static final StatusElement FAILURE = new StatusElement("5");

        private StatusElement(String value) {
            super(value);
        }
    }

    public static class MoveItemsElement extends Element {
        public MoveElement[] mMove;
        public ResponseElement[] mResponse;

        public static MoveItemsElement createInstance(MoveElement[] moves) {
            MoveItemsElement e = new MoveItemsElement();
            // The array is stored as passed, not copied, so later changes by the caller show
            // through.
            e.mMove = moves;
            return e;
        }

        public static MoveItemsElement createInstance(List<ResponseElement> responses) {
            MoveItemsElement e = new MoveItemsElement();
            // A null list leaves mResponse null; an empty list gives an empty array.
            e.mResponse = responses == null ? null : responses.toArray(new ResponseElement[0]);
            return e;
        }
    }

    /** One move; mDstMailbox is the local destination (null = the move is skipped). */
    public static class MoveElement extends Element {
        public StringElement mSrcMsgId;
        public StringElement mSrcFldId;
        public StringElement mDstFldId;
        /**
         * A local entity carried alongside the wire values rather than a string child.
         */
        public MailboxEntity mDstMailbox;

        public static MoveElement createInstance(String srcMsgId, String srcFldId, String dstFldId,
                MailboxEntity dstMailbox) {
            MoveElement e = new MoveElement();
            // Every id goes through StringElement.createInstance, so any null argument leaves that
            // child null.
            e.mSrcMsgId = StringElement.createInstance(srcMsgId);
            e.mSrcFldId = StringElement.createInstance(srcFldId);
            e.mDstFldId = StringElement.createInstance(dstFldId);
            e.mDstMailbox = dstMailbox;
            return e;
        }
    }

    /** Result of one move; mDstMsgId is the item's new id (absent on failure). */
    public static class ResponseElement extends Element {
        public StatusElement mStatus;
        public StringElement mSrcMsgId;
        public StringElement mDstMsgId;

        public static ResponseElement createInstance(StatusElement status, String srcMsgId, String dstMsgId) {
            ResponseElement e = new ResponseElement();
            e.mStatus = status;
            e.mSrcMsgId = StringElement.createInstance(srcMsgId);
            // Passing null for dstMsgId, as a failed move does, leaves the new-id child out.
            e.mDstMsgId = StringElement.createInstance(dstMsgId);
            return e;
        }
    }
}
