/*
 * Builds the reply tree of a folder sync: a status constant, a sync key and a Changes element
 * holding a count and lists of folder adds, deletes and updates. Add and Update share
 * FolderElement, which stores the EAS strings as leaves. It also stores three domain objects as
 * plain fields, and these render through their toString. Changes are built through constructors
 * rather than factories, and null lists or ids drop their tags from toString().
 */
package com.brivirix.hd3.api.base.protocol.namespace;

import com.brivirix.hd3.domain.model.FolderAttribute;
import com.brivirix.hd3.domain.model.NxFolderPermission;
import com.brivirix.hd3.domain.model.ews.EWSMailboxInfo;

import java.util.List;

/**
 * FolderHierarchy namespace: the FolderSync tree
 * {@code FolderSync > {Status, SyncKey, Changes > {Count, Add*, Delete*, Update*}}}.
 */
public final class FolderHierarchy {

    private FolderHierarchy() {
    }

    /** FolderSync/FolderCreate/FolderDelete/FolderUpdate status (MS-ASCMD). */
    public static class StatusElement extends EnumerationElement {
        public static final StatusElement SUCCESS = new StatusElement("1");
        public static final StatusElement ALREADY_EXIST = new StatusElement("2");
        public static final StatusElement SYSTEM_FOLDER = new StatusElement("3");
        public static final StatusElement NOT_EXIST = new StatusElement("4");
        public static final StatusElement PARENT_NOT_FOUND = new StatusElement("5");
        public static final StatusElement SERVER_ERROR = new StatusElement("6");

        /**
         * Private and without a factory, so these six shared constants are the only statuses there
         * are.
         */
        private StatusElement(String value) {
            super(value);
        }
    }

    public static class FolderSyncElement extends Element {
        public StatusElement mStatus;
        public StringElement mSyncKey;
        public ChangesElement mChanges;

        /**
         * The status is passed as one of the constants; a null syncKey omits the SyncKey tag.
         */
        public static FolderSyncElement createInstance(StatusElement status, String syncKey, ChangesElement changes) {
            FolderSyncElement e = new FolderSyncElement();
            e.mStatus = status;
            e.mSyncKey = StringElement.createInstance(syncKey);
            e.mChanges = changes;
            return e;
        }
    }

    public static class ChangesElement extends Element {
        public CountElement mCount;
        public List<AddElement> mAdd;
        public List<DeleteElement> mDelete;
        public List<UpdateElement> mUpdate;

        public ChangesElement(CountElement count, List<AddElement> adds, List<DeleteElement> deletes,
                List<UpdateElement> updates) {
            // The count is stored as given and not derived from the list sizes, so callers keep
            // the two in step. The lists render as repeated Add, Delete and Update tags in that
            // order.
            mCount = count;
            mAdd = adds;
            mDelete = deletes;
            mUpdate = updates;
        }
    }

    public static class CountElement extends IntegerElement {
        public CountElement(int count) {
            // Stored as decimal text, so 3 becomes "3".
            super(String.valueOf(count));
        }
    }

    /**
     * A folder of an Add or Update: mType is the EAS folder type; permission, EWS info and
     * attribute are this app's additions.
     */
    public abstract static class FolderElement extends Element {
        public StringElement mServerId;
        public StringElement mParentId;
        public StringElement mDisplayName;
        public EnumerationElement mType;
        public NxFolderPermission mPermission;
        public EWSMailboxInfo mEwsInfo;
        public FolderAttribute mAttribute;

        /**
         * Package-private, so only the subclasses here can build folders. The type accepts any
         * code, since a plain EnumerationElement matches no constants.
         */
        FolderElement(String serverId, String parentId, String displayName, String type,
                NxFolderPermission permission, EWSMailboxInfo ewsInfo, FolderAttribute attribute) {
            mServerId = StringElement.createInstance(serverId);
            mParentId = StringElement.createInstance(parentId);
            mDisplayName = StringElement.createInstance(displayName);
            mType = EnumerationElement.createInstance(type);
            mPermission = permission;
            mEwsInfo = ewsInfo;
            mAttribute = attribute;
        }
    }

    /** The four String slots are not used over EWS (always null). */
    public static class AddElement extends FolderElement {
        public AddElement(String serverId, String parentId, String displayName, String type,
                NxFolderPermission permission, EWSMailboxInfo ewsInfo, String unused1, String unused2,
                FolderAttribute attribute, String unused3, String unused4) {
            // Argument order differs from UpdateElement: here the display name comes third, while
            // there it comes fourth, after the first unused slot.
            super(serverId, parentId, displayName, type, permission, ewsInfo, attribute);
        }
    }

    /** The three String slots are not used over EWS (always null). */
    public static class UpdateElement extends FolderElement {
        public UpdateElement(String serverId, String parentId, String unused1, String displayName, String type,
                NxFolderPermission permission, EWSMailboxInfo ewsInfo, String unused2, String unused3,
                FolderAttribute attribute, String unused4) {
            super(serverId, parentId, displayName, type, permission, ewsInfo, attribute);
        }
    }

    public static class DeleteElement extends Element {
        public StringElement mServerId;

        public DeleteElement(String serverId) {
            // A null id leaves no children, which renders as <Delete/>.
            mServerId = StringElement.createInstance(serverId);
        }
    }
}
