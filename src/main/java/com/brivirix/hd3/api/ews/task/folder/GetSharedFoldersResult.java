/*
 * A mutable result that shared-folder tasks fill in through setters and callers read back. It
 * holds the error code and exception every EWSTaskResult carries, plus the folders found and, for
 * a hierarchy sync, its sync state and the granted capabilities.
 */
package com.brivirix.hd3.api.ews.task.folder;

import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.status.EWSCapability;

import java.util.List;
import java.util.Set;

/**
 * Result of the shared-folder tasks: the folders found, and for a hierarchy sync its state and the
 * capabilities the owner grants.
 */
public class GetSharedFoldersResult implements EWSTaskResult {
    /**
     * The no-argument constructor keeps this preset code, so a task must call setErrorCode for any
     * other outcome.
     */
    private int errorCode = 65632;
    private Exception exception = null;
    /**
     * The folder list and the fields below stay null, or false, until a task sets them.
     */
    private List<EWSSharedFolderInfo> folderInfo;
    private boolean canSyncHierarchy;
    private String syncState;
    private Set<EWSCapability> capabilities;

    public GetSharedFoldersResult() {
    }

    /**
     * For failures: the given code and exception, with every other field left unset.
     */
    public GetSharedFoldersResult(int errorCode, Exception exception) {
        this.errorCode = errorCode;
        this.exception = exception;
    }

    @Override
    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public Exception getException() {
        return exception;
    }

    @Override
    public void setException(Exception exception) {
        this.exception = exception;
    }

    public List<EWSSharedFolderInfo> getFolderInfo() {
        return folderInfo;
    }

    public void setFolderInfo(List<EWSSharedFolderInfo> folderInfo) {
        this.folderInfo = folderInfo;
    }

    public boolean canSyncHierarchy() {
        return canSyncHierarchy;
    }

    public void setCanSyncHierarchy(boolean canSyncHierarchy) {
        this.canSyncHierarchy = canSyncHierarchy;
    }

    public String getSyncState() {
        return syncState;
    }

    public void setSyncState(String syncState) {
        this.syncState = syncState;
    }

    public Set<EWSCapability> getEWSCapability() {
        return capabilities;
    }

    public void setEWSCapability(Set<EWSCapability> capabilities) {
        this.capabilities = capabilities;
    }
}
