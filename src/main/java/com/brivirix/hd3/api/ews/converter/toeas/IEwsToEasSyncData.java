/*
 * Contract for converters that produce one ActiveSync SyncElement from EWS sync results.
 */
package com.brivirix.hd3.api.ews.converter.toeas;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;

import java.io.IOException;

public interface IEwsToEasSyncData {
    SyncElement build() throws IOException;
}
