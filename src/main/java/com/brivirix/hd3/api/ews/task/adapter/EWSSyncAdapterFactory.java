/*
 * Chooses the sync adapter for a mailbox from the EWS class type derived from its kind. Calendar
 * and email adapters also receive the mailbox, while the rest need only the factory.
 */
package com.brivirix.hd3.api.ews.task.adapter;

import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.debug.NPDebug;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.model.ews.EWSClassType;

public final class EWSSyncAdapterFactory {
    public static AbstractEWSSyncAdapter createInstance(DomainFactory factory, MailboxEntity mailbox) {
        // The mailbox type is first mapped to a mailbox kind, then to an EWS class type.
        EWSClassType classType = EWSClassType.ofMailboxKind(MailboxEntity.getKindMailbox(mailbox.getType()));
        if (classType == EWSClassType.IPFAppointment) {
            return new EWSCalendarSyncAdapter(classType, mailbox, factory);
        } else if (classType == EWSClassType.IPFEmail) {
            return new EWSEmailSyncAdapter(classType, mailbox, factory);
        } else if (classType == EWSClassType.IPFContacts) {
            return new EWSContactsSyncAdapter(classType, factory);
        } else if (classType == EWSClassType.IPFTasks) {
            return new EWSTasksSyncAdapter(classType, factory);
        } else if (classType == EWSClassType.IPFNotes) {
            return new EWSNotesSyncAdapter(classType, factory);
        }

        // Any class type other than the five handled above ends here instead of returning null.
        throw NPDebug.shouldNotBeHere();
    }
}
