/*
 * Joins an EWS item id and attachment id with a single ':' into one reference string and splits
 * such a string back. build ignores the instance's stored reference, so a FileReference made with
 * no argument serves only for building. The extract methods read the reference given to the
 * constructor and return null unless it has exactly one inner separator.
 */
package com.brivirix.hd3.api.ews;

/**
 * Attachment helpers shared by the EAS converters and the attachment jobs.
 */
public class EWSAttachmentUtils {

    /**
     * Packs an EWS item id and an EWS attachment id into one string (the EAS FileReference, kept as
     * the attachment's location) and splits it again. EWS ids are base64, so ':' cannot occur in them.
     */
    public static class FileReference {
        private static final char SEPARATOR = ':';
        private final String mFileReference;

        public FileReference() {
            this(null);
        }

        public FileReference(String fileReference) {
            mFileReference = fileReference;
        }

        /** Returns null when either id is null. */
        public String build(String ownerItemId, String attachmentId) {
            if (ownerItemId == null || attachmentId == null) {
                return null;
            }
            // Adding the char to a String concatenates it, so ids "I" and "A" give "I:A".
            return ownerItemId + SEPARATOR + attachmentId;
        }

        /** The EWS item id, or null when the reference is malformed. */
        public String extractOwnerId() {
            int index = separatorIndex();
            return index < 0 ? null : mFileReference.substring(0, index);
        }

        /** The EWS attachment id, or null when the reference is malformed. */
        public String extractAttachmentId() {
            int index = separatorIndex();
            return index < 0 ? null : mFileReference.substring(index + 1);
        }

        /**
         * Accepts only exactly one separator that is neither first nor last. For example "a:b"
         * gives 1, while ":b", "a:", "a:b:c" and null give -1, which makes both extract methods
         * return null.
         */
        private int separatorIndex() {
            if (mFileReference == null) {
                return -1;
            }
            int index = mFileReference.indexOf(SEPARATOR);
            if (index <= 0 || index == mFileReference.length() - 1
                    || mFileReference.indexOf(SEPARATOR, index + 1) >= 0) {
                return -1;
            }
            return index;
        }
    }
}
