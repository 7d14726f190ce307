/*
 * Contract for objects that build an EWS task request from EAS sync data.
 */
package com.brivirix.hd3.api.ews.converter.toews;

import com.brivirix.hd3.api.ews.task.model.EWSTaskRequestParam;

import java.io.IOException;

public interface IEasToEwsSyncData {
    EWSTaskRequestParam build() throws IOException;
}
