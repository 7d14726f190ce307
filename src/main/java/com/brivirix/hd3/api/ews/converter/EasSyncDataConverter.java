/*
 * Wraps one EWS-to-EAS data builder; build() delegates to it to produce the AirSync SyncElement,
 * and any IOException from the builder propagates.
 */
package com.brivirix.hd3.api.ews.converter;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.ews.converter.toeas.IEwsToEasSyncData;

import java.io.IOException;

public class EasSyncDataConverter {
    private final IEwsToEasSyncData syncData;

    public EasSyncDataConverter(IEwsToEasSyncData syncData) {
        this.syncData = syncData;
    }

    public SyncElement build() throws IOException {
        return syncData.build();
    }
}
