/*
 * Tests EWSJobGeneral, the job that runs a caller's EWSTask and returns the code in the task's
 * result. The task here reads the inbox unread count through the task's service and turns
 * transport failures into result codes, while EWSSampleTask supplies the properties the job runs
 * with. The tests count how many times the task runs to pin down the retry rules: one retry after
 * a failure when retrying is on, none when it is off, and one retry after a 401 in either case.
 */
package com.brivirix.hd3.api.ews.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brivirix.hd3.api.ews.exception.EWSCommonException;
import com.brivirix.hd3.api.ews.harness.Bean;
import com.brivirix.hd3.api.ews.harness.Caller;
import com.brivirix.hd3.api.ews.ops.EWSSampleTask;
import com.brivirix.hd3.api.ews.task.EWSTask;
import com.brivirix.hd3.api.ews.task.EWSTaskResult;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.platform.cypher.SecureString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

@RunWith(RobolectricTestRunner.class)
public class EWSJobGeneralTest {
    private final Caller caller = new Caller();
    /** The caller's operation: the job's notifier and the source of its properties. */
    private final EWSSampleTask op = new EWSSampleTask(caller.context, caller.account,
            Bean.of(MessageEntity.class), caller.factory);

    public EWSJobGeneralTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        caller.close();
    }

    /** A caller's task: the inbox's unread count as its code; a transport failure (401) reported as a code. */
    private final class UnreadInInbox extends EWSTask {
        /**
         * Counts calls to run, which is how the tests see retries.
         */
        int runs;
        /**
         * Kept as a field so the test can inspect the result's exception once the job has thrown.
         */
        EWSTaskResult result = new EWSSimpleTaskResult();

        UnreadInInbox() {
            super(caller.context, caller.factory);
        }

        @Override
        public void run() {
            runs++;
            try {
                // The unread count becomes the result code, so one unread message gives code 1.
                result.setErrorCode(Folder.bind(service, WellKnownFolderName.Inbox).getUnreadCount());
            } catch (ServiceRequestException e) {
                // A failed request replaces the whole result, carrying the converted code and the
                // exception.
                result = new EWSSimpleTaskResult(EWSCommonException.handleException(e), e);
            } catch (Exception e) {
                // Any other failure escapes unchecked and is not converted into a code.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public EWSTaskResult getResult() {
            return result;
        }
    }

    private int run(UnreadInInbox task, boolean retry) throws Exception {
        // A new job for each call, so the retry setting and error details start fresh every time.
        EWSJobGeneral job = new EWSJobGeneral(caller.context, op, caller.factory, task);
        job.setTrySyncAtException(retry);
        int code = job.run(caller.account, op.getProperties());
        // Checked after every successful run; when the job throws, this line is never reached.
        assertNull(job.getErrorDetails());
        return code;
    }

    @Test
    public void runsTheCallersTaskAndReturnsItsCode() throws Exception {
        caller.server.mailbox().addMessage(caller.server.mailbox().folderId("inbox"), null, "Unread", "x");
        UnreadInInbox task = new UnreadInInbox();
        // One unread message in the inbox gives code 1 from a single run.
        assertEquals(1, run(task, true));
        assertEquals(1, task.runs);
    }

    @Test
    public void retriesOnceAfterAFailureAndAfterA401() throws Exception {
        UnreadInInbox once = new UnreadInInbox();
        caller.server.failNext("GetFolder", "ErrorInternalServerError", "Busy.");
        // The first GetFolder fails, the retry succeeds and finds 0 unread, so the code is 0 after
        // 2 runs.
        assertEquals(0, run(once, true));
        assertEquals(2, once.runs);

        UnreadInInbox twice = new UnreadInInbox();
        caller.server.failNext("GetFolder", "ErrorInternalServerError", "Busy.");
        caller.server.failNext("GetFolder", "ErrorInternalServerError", "Busy.");
        // When both runs fail the job throws, and the exception carries status 65632.
        assertEquals(65632, assertThrows(EWSCommonException.class, () -> run(twice, true)).getStatusCode());
        assertEquals(2, twice.runs);

        UnreadInInbox noRetry = new UnreadInInbox();
        caller.server.failNext("GetFolder", "ErrorInternalServerError", "Busy.");
        // With retrying off, one failure throws after a single run.
        assertThrows(EWSCommonException.class, () -> run(noRetry, false));
        assertEquals(1, noRetry.runs);

        UnreadInInbox unauthorized = new UnreadInInbox();
        // A wrong password makes the server answer 401, and the task still runs twice even though
        // retrying is off.
        Bean.values(caller.hostAuth).put("password", new SecureString("wrong"));
        assertThrows(EWSCommonException.class, () -> run(unauthorized, false));
        assertEquals(2, unauthorized.runs);
        assertTrue(unauthorized.result.getException().getMessage().contains("(401)"));
    }
}
