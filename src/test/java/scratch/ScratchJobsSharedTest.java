package scratch;

import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.model.PermissionFolderInfo;
import com.brivirix.hd3.api.ews.ops.EWSPermissions;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo.FolderId;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo.FolderId.AssociateType;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import java.util.List;
import stubs.exchange.ServerMailbox;

@RunWith(RobolectricTestRunner.class)
public class ScratchJobsSharedTest {
    @Test
    public void t() throws Exception {
        Caller caller = new Caller();
        ServerMailbox boss = caller.server.addMailbox("boss@example.com", "Big Boss");
        String contacts = boss.folderId("contacts");
        boss.setPermission(contacts, "Default", "Reviewer");
        String calendar = boss.folderId("calendar");
        boss.setPermission(calendar, caller.server.mailbox().email(), "Editor");
        boss.setPermission(calendar, "Default", "Reviewer");
        for (boolean pub : new boolean[]{false, true}) {
            EWSPermissions op = new EWSPermissions(caller.context, caller.account, EWSClassType.IPFAppointment, caller.alarm, caller.factory);
            System.out.println("RESULT " + pub + " " + op.get(List.of(new PermissionFolderInfo(new FolderId(contacts, AssociateType.AssociateFolder), pub), new PermissionFolderInfo(new FolderId(calendar, AssociateType.AssociateFolder), pub))) + " " + op.getErrorDetails());
        }
        caller.close();
    }
}
