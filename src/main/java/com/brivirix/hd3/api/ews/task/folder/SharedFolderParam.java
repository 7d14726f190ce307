/*
 * Groups four parameter holder classes under one interface that declares no methods, so each can
 * be passed where a SharedFolderParam is expected and is told apart by its concrete type. Each
 * class stores its constructor arguments unchanged and exposes them through getters.
 */
package com.brivirix.hd3.api.ews.task.folder;

import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;

public interface SharedFolderParam {
    /**
     * Wraps a single string that is stored as given, including null.
     */
    public static class StringParam implements SharedFolderParam {
        final private String value;

        public StringParam(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Both values are final, so an instance keeps the address and sync state it was built with.
     */
    public static class HierarchyParam implements SharedFolderParam {
        private final String emailAddress;
        private final String syncState;

        public HierarchyParam(String emailAddress, String syncState) {
            this.emailAddress = emailAddress;
            this.syncState = syncState;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public String getSyncState() {
            return syncState;
        }
    }

    /**
     * Fields are neither final nor private, so code in this package can change them after
     * construction.
     */
    public static class MetaParam implements SharedFolderParam {
        String initiatorSmtpAddress;
        String initiatorName;
        String metaFolderId;
        public MetaParam(String initiatorSmtpAddress, String initiatorName, String metaFolderId) {
            this.initiatorSmtpAddress= initiatorSmtpAddress;
            this.initiatorName = initiatorName;
            this.metaFolderId = metaFolderId;
        }

        public String getInitiatorSmtpAddress() {
            return initiatorSmtpAddress;
        }

        public String getInitiatorName() {
            return initiatorName;
        }

        public String getMetaFolderId() {
            return metaFolderId;
        }
    }

    /**
     * Like MetaParam, its fields are package-visible and not final, so the getters return whatever
     * values were last assigned.
     */
    public static class ChildParam implements SharedFolderParam {
        EWSSharedFolderInfo.FolderId folderId;
        String address;
        String name;

        public ChildParam(EWSSharedFolderInfo.FolderId folderId, String address, String name) {
            this.folderId = folderId;
            this.address = address;
            this.name = name;
        }

        public EWSSharedFolderInfo.FolderId getFolderId() {
            return folderId;
        }

        public String getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }
    }
}
