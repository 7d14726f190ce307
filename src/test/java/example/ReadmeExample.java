/*
 * Runs the README flow end to end. Two messages go into the harness server's inbox, the account is
 * validated and the outcome printed, and then EWSJobSyncFolderItems down-syncs that inbox into
 * Inbox. Inbox is a BaseJobSyncAdapter that offers no local adds, changes or deletes and collects
 * the subjects of the Add commands it is handed. The test passes when both seeded subjects arrive,
 * and try-with-resources closes the Caller afterwards.
 */
package example;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.brivirix.hd3.api.base.job.BaseJobSyncAdapter;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.AddElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ChangeElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.CollectionElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.DeleteElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.SyncElement;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.job.EWSJobSyncFolderItems;
import com.brivirix.hd3.api.ews.job.EWSJobSyncProxy;
import com.brivirix.hd3.api.ews.ops.EWSOperations;
import com.brivirix.hd3.api.ews.ops.EWSValidate;
import com.brivirix.hd3.domain.entity.MailboxEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.exchange.ServerMailbox;

/**
 * The README example: a caller validates an EWS account and down-syncs its inbox from the Exchange
 * stand-in, then prints what reached it. The app core's part is played by the test harness.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {
    /** The caller's inbox: no local changes; prints and keeps the subjects that the sync adds. */
    static final class Inbox implements BaseJobSyncAdapter {
        final List<String> subjects = new ArrayList<>();
        /**
         * What getSyncKey hands the job: "0" before any response, then the key of the latest
         * response parseElement has read, which the final print shows.
         */
        String syncKey = "0";

        @Override public boolean onCommandPrepare() { return true; }
        @Override public List<AddElement> getAddItemList() { return Collections.emptyList(); }
        @Override public List<ChangeElement> getChangeItemList() { return Collections.emptyList(); }
        @Override public List<DeleteElement> getDeleteItemList() { return Collections.emptyList(); }
        @Override public boolean isSupportChildUpSyncItem() { return false; }
        @Override public List<ChangeElement> getChildChangeItemList() { return Collections.emptyList(); }
        @Override public List<DeleteElement> getChildDeleteItemList() { return Collections.emptyList(); }
        @Override public void onCommandExecuted() { }
        @Override public String getSyncKey() { return syncKey; }

        @Override
        public int parseElement(SyncElement sync) {
            // Only the first collection is read, as the job is given one folder. mCommands or mAdd
            // is null when a response adds nothing, and then only the sync key is taken.
            CollectionElement collection = sync.mCollection[0];
            syncKey = collection.mSyncKey.value();
            if (collection.mCommands != null && collection.mCommands.mAdd != null) {
                for (AddElement add : collection.mCommands.mAdd) {
                    String subject = add.mApplicationData.mEmail.mSubject.value();
                    System.out.println("synced: " + subject);
                    subjects.add(subject);
                }
            }
            return 0;
        }
    }

    @Test
    public void validateAndSyncInbox() throws Exception {
        try (Caller caller = new Caller()) {
            ServerMailbox mailbox = caller.server.mailbox();
            String inboxId = mailbox.folderId("inbox");
            mailbox.addMessage(inboxId, "ann@example.com", "Quarterly report", "Figures attached.");
            mailbox.addMessage(inboxId, "bob@example.com", "Lunch on Friday", "Noon?");

            Bundle login = new EWSValidate(caller.context, caller.account, caller.alarm, caller.factory)
                    .validate(caller.server.url(), false);
            System.out.println("validate: error code " + login.getInt("nx_error_code")
                    + ", server build " + login.getString("validate_bundle_exchange_build_number"));

            MailboxEntity box = caller.mailbox(2, inboxId, 0);
            // The empty braces make an anonymous subclass that adds nothing to EWSOperations. The
            // same ops object also supplies the properties that run receives.
            EWSOperations ops = new EWSOperations(caller.context, caller.account, box, caller.alarm, caller.factory) { };
            Inbox inbox = new Inbox();
            int status = new EWSJobSyncFolderItems(caller.context, ops, caller.factory, null, inbox, box,
                    new EWSJobSyncProxy.Config(25, 25)).run(caller.account, ops.getProperties());
            System.out.println("sync: status " + status + ", sync key " + inbox.syncKey);
            // Both seeded messages must arrive as Add commands. The printed validation code and
            // sync status are not asserted.
            assertEquals(2, inbox.subjects.size());
        }
    }
}
