/*
 * applyEmail copies the subject, the addresses, the received time, the read state and the flag
 * status from an EmailProperties element onto a message. Missing elements become null, false or
 * zero instead of errors. SearchMessageRepository calls it and reuses value for the body and
 * attachment fields. The constructor keeps nothing, so one helper can serve any number of
 * messages.
 */
package com.brivirix.hd3.api.base.job;

import android.content.Context;

import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement.EmailProperties;
import com.brivirix.hd3.api.base.protocol.namespace.IntegerElement;
import com.brivirix.hd3.api.base.protocol.namespace.StringElement;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.utils.DateTimeUtils;
import com.brivirix.hd3.domain.utils.mime.mail.Address;
import com.brivirix.nfm.NFMVeritas;

/**
 * Copies EAS Email properties onto a message entity.
 * The account, vault and protocol arguments serve EAS accounts only.
 */
public class EmailAdapterHelper {
    public EmailAdapterHelper(Context context, DomainFactory factory, NFMVeritas veritas, AccountEntity account,
                              String nullForEws, String alsoNullForEws, String emailAddress, int serverType,
                              double protocolVersion) {
    }

    void applyEmail(MessageEntity message, EmailProperties email) {
        // A null element leaves every field of the message untouched.
        if (email != null) {
            message.setSubject(value(email.mSubject));
            message.setFrom(pack(email.mFrom));
            message.setTo(pack(email.mTo));
            message.setCc(pack(email.mCc));
            message.setTimeStamp(DateTimeUtils.safeParseEmailDateTimeToMillis(value(email.mDateReceived)));
            // Counts as read only when Read is present with value 1; a missing Read means unread.
            message.setFlagRead(email.mRead != null && email.mRead.enumValue() == 1);
            // The flag status is parsed from the Status string through IntegerElement. A missing
            // Flag or Status gives 0.
            message.setFlagStatus(email.mFlag == null || email.mFlag.mStatus == null
                    ? 0 : new IntegerElement(email.mFlag.mStatus.value()).intValue());
        }
    }

    /** An RFC 822 address list in the app's packed form. */
    private static String pack(StringElement list) {
        String v = value(list);
        // A missing list stays null instead of being packed as an empty list.
        return v == null ? null : Address.pack(Address.parse(v));
    }

    static String value(StringElement e) {
        return e == null ? null : e.value();
    }
}
