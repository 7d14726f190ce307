/*
 * Immutable pair of sync keys for an EAS account's linked EWS folders, as returned by
 * AccountEntity.getConnectedEwsInfo. Both keys are fixed at construction, so a new state needs a
 * new object.
 */
package com.brivirix.hd3.domain.model;

/** EWS folders linked to an EAS account: the account sync key at the last match and the EWS hierarchy sync state. */
public class ConnectedEwsInfo {
    private final String easSyncKey;
    private final String ewsSyncKey;

    public ConnectedEwsInfo(String easSyncKey, String ewsSyncKey) {
        this.easSyncKey = easSyncKey;
        this.ewsSyncKey = ewsSyncKey;
    }

    public String getEasSyncKey() {
        return easSyncKey;
    }

    public String getEwsSyncKey() {
        return ewsSyncKey;
    }
}
