/*
 * Holds the element tree of an ItemOperations response as plain public fields, built bottom-up
 * through the static factories. A PropertiesElement wraps the fetched body, a FetchElement pairs
 * it with its status and ids, a ResponseElement collects the fetches, and an ItemOperationsElement
 * tops the tree with the overall status. Null inputs stay null, so an absent child is simply left
 * out.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import java.util.List;

/**
 * ItemOperations namespace: {@code ItemOperations > {Status, Response > Fetch* > {Status,
 * CollectionId, ServerId, Properties}}}.
 */
public final class ItemOperations {

    /**
     * The private constructor leaves the class only as a grouping of the nested element types.
     */
    private ItemOperations() {
    }

    /** ItemOperations status (MS-ASCMD): 1 success, 2 protocol error. */
    public static class StatusElement extends EnumerationElement {
        /**
         * The private constructor means these two are the only status instances, so statuses can
         * be compared by identity.
         */
        public static final StatusElement SUCCESS = new StatusElement("1");
        public static final StatusElement PROTOCOL_ERROR = new StatusElement("2");

        private StatusElement(String value) {
            super(value);
        }
    }

    public static class ItemOperationsElement extends Element {
        public StatusElement mStatus;
        public ResponseElement mResponse;

        public static ItemOperationsElement createInstance(StatusElement status, ResponseElement response) {
            ItemOperationsElement e = new ItemOperationsElement();
            e.mStatus = status;
            e.mResponse = response;
            return e;
        }
    }

    public static class ResponseElement extends Element {
        public FetchElement[] mFetch;

        public static ResponseElement createInstance(List<FetchElement> fetches) {
            ResponseElement e = new ResponseElement();
            // Copies the list into a new array; a null list leaves mFetch null, and an empty list
            // gives an empty array.
            e.mFetch = fetches == null ? null : fetches.toArray(new FetchElement[0]);
            return e;
        }
    }

    public static class FetchElement extends Element {
        public StatusElement mStatus;
        public StringElement mCollectionId;
        public StringElement mServerId;
        public PropertiesElement mProperties;

        public static FetchElement createInstance(StatusElement status, String collectionId, String serverId,
                PropertiesElement properties) {
            FetchElement e = new FetchElement();
            e.mStatus = status;
            // Both ids go through StringElement.createInstance, so a null id leaves that child
            // null.
            e.mCollectionId = StringElement.createInstance(collectionId);
            e.mServerId = StringElement.createInstance(serverId);
            e.mProperties = properties;
            return e;
        }
    }

    /** The fetched item; a MIME fetch holds a Body of type MIME (4) whose data is the MIME text. */
    public static class PropertiesElement extends Element {
        public AirSyncBase.BodyElement mBody;

        public static PropertiesElement createMIMEInstance(String mime) {
            PropertiesElement e = new PropertiesElement();
            // The body type comes from the MIME type constant's value rather than a literal, so it
            // always matches that constant.
            e.mBody = AirSyncBase.BodyElement.createInstance(AirSyncBase.TypeElement.MIME.value(), mime);
            return e;
        }
    }
}
