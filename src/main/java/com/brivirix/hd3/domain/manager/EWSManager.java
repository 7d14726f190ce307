/*
 * Forwards a meeting over EWS for an account to the given forwardees, under a watchdog alarm. It
 * returns a status code instead of throwing.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.model.OriginalMessageInfo;

import java.util.HashMap;

public interface EWSManager {
    /** Returns a status code. */
    int sendMeetingForward(AccountEntity account, CommandAlarm alarm, OriginalMessageInfo info, String body,
                           String bodyType, HashMap<String, String> forwardees);
}
