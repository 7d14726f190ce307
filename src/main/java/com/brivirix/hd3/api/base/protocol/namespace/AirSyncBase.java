/*
 * Builds the AirSyncBase children of a synced item as Element trees: a body of a given type, a
 * container of attachments and a location. Each is made by a static createInstance that wraps raw
 * strings in leaf elements. A null string gives a null leaf, and because Element rendering skips
 * null fields, that child is simply left out of toString(). The outer class only groups the nested
 * types and cannot be instantiated.
 */
package com.brivirix.hd3.api.base.protocol.namespace;

/** AirSyncBase namespace: Body, Attachments and Location of an item. */
public final class AirSyncBase {

    private AirSyncBase() {
    }

    /** Body type: 1 plain text, 2 HTML, 3 RTF, 4 MIME. */
    public static class TypeElement extends EnumerationElement {
        public static final TypeElement PLAIN_TEXT = new TypeElement("1");
        public static final TypeElement HTML = new TypeElement("2");
        public static final TypeElement RTF = new TypeElement("3");
        public static final TypeElement MIME = new TypeElement("4");

        public TypeElement(String value) {
            super(value);
        }

        /**
         * A known code returns its shared constant, so "2" gives HTML and " 2 " does too, because
         * pick trims the input. Any other non-null code gets a fresh instance that keeps the text
         * as given, so "7" becomes a new TypeElement("7"). Only null yields null.
         */
        public static TypeElement createInstance(String type) {
            TypeElement c = pick(type, PLAIN_TEXT, HTML, RTF, MIME);
            return c != null || type == null ? c : new TypeElement(type);
        }
    }

    public static class BodyElement extends Element {
        public TypeElement mType;
        public StringElement mData;

        /**
         * Either argument may be null; that child is then null and is omitted when the body is
         * rendered.
         */
        public static BodyElement createInstance(String type, String data) {
            BodyElement e = new BodyElement();
            e.mType = TypeElement.createInstance(type);
            e.mData = StringElement.createInstance(data);
            return e;
        }
    }

    /**
     * Server attachments (mAttachment) or, in a client change, attachments to add and delete.
     */
    public static class AttachmentsElement extends Element {
        public AttachmentElement[] mAttachment;
        public AddElement[] mAdd;
        public DeleteElement[] mDelete;

        /**
         * Fills only the server-side list. mAdd and mDelete stay null, so they are not rendered; a
         * client change sets those fields directly.
         */
        public static AttachmentsElement createInstance(AttachmentElement[] attachments) {
            AttachmentsElement e = new AttachmentsElement();
            e.mAttachment = attachments;
            return e;
        }
    }

    /** A server attachment; method 1 normal, 5 embedded message, 6 inline (OLE). */
    public static class AttachmentElement extends Element {
        public StringElement mDisplayName;
        public StringElement mFileReference;
        public EnumerationElement mMethod;
        public IntegerElement mEstimatedDataSize;
        public StringElement mContentId;
        public StringElement mContentLocation;
        public BooleanElement mIsInline;

        /**
         * Every argument is raw text; mMethod accepts any code, since a plain EnumerationElement
         * has no constants to match.
         */
        public static AttachmentElement createInstance(String displayName, String fileReference, String method,
                String estimatedDataSize, String contentId, String contentLocation, String isInline) {
            AttachmentElement e = new AttachmentElement();
            e.mDisplayName = StringElement.createInstance(displayName);
            e.mFileReference = StringElement.createInstance(fileReference);
            e.mMethod = EnumerationElement.createInstance(method);
            e.mEstimatedDataSize = IntegerElement.createInstance(estimatedDataSize);
            e.mContentId = StringElement.createInstance(contentId);
            e.mContentLocation = StringElement.createInstance(contentLocation);
            e.mIsInline = BooleanElement.createInstance(isInline);
            return e;
        }
    }

    /**
     * A client attachment to add. mContent carries the attribute "NxDataType": "ContentUri" when
     * the content is a URI, otherwise the content is the data itself.
     */
    public static class AddElement extends Element {
        public StringElement mClientId;
        /**
         * The marker is set with setAttribute on this element, so it renders as <Content
         * NxDataType="ContentUri">…</Content>.
         */
        public StringElement mContent;
        public StringElement mDisplayName;
        public EnumerationElement mMethod;
    }

    /** A client attachment to delete, by its file reference. */
    public static class DeleteElement extends Element {
        public StringElement mFileReference;
    }

    public static class LocationElement extends Element {
        public StringElement mDisplayName;

        public static LocationElement createInstance(String displayName) {
            LocationElement e = new LocationElement();
            e.mDisplayName = StringElement.createInstance(displayName);
            return e;
        }
    }
}
