/*
 * Wraps one EAS-to-EWS data builder; build() delegates to it to produce the EWS task request
 * parameters, and any IOException from the builder propagates.
 */
package com.brivirix.hd3.api.ews.converter;

import com.brivirix.hd3.api.ews.converter.toews.IEasToEwsSyncData;
import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;

import java.io.IOException;

public class EWSSyncDataConverter {
    private final IEasToEwsSyncData syncData;

    public EWSSyncDataConverter(IEasToEwsSyncData syncData) {
        this.syncData = syncData;
    }

    public EWSTaskRequestParam build() throws IOException {
        return syncData.build();
    }
}
