/*
 * Base for EWS commands: each instance owns an EWSClient built from the domain factory's network,
 * license and certificate-key managers plus the given properties, and subclasses fill mResponse in
 * makeupResponse. sendCommand drives one run in a fixed order: abort check, optional helper
 * pre-processing, makeupResponse, helper post-processing, then completed(). Its overloads supply a
 * null helper or the shared basic notifier. The EWSCommand enum holds each command's name and its
 * two timeouts in milliseconds.
 */
package com.brivirix.hd3.api.ews.command;

import com.brivirix.hd3.api.base.exception.CanceledRequestException;
import com.brivirix.hd3.api.base.protocol.command.CommandNotifier;
import com.brivirix.hd3.api.base.protocol.command.CommandTimeout;
import com.brivirix.hd3.api.base.protocol.command.CommonCommandBase;
import com.brivirix.hd3.api.ews.client.EWSClient;
import com.brivirix.hd3.api.ews.exception.EWSResponseException;
import com.brivirix.hd3.api.ews.request.EWSRequest;
import com.brivirix.hd3.api.ews.response.EWSResponse;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.exception.EWSClientException;

import java.io.IOException;
import java.util.Properties;

public abstract class EWSCommandBase<TRequest extends EWSRequest, TResponse extends EWSResponse> extends CommonCommandBase {

    /**
     * Created per command in the constructor; subclasses send their requests through it.
     */
    protected final EWSClient mClient;

    public EWSCommandBase(DomainFactory factory, Properties props) throws EWSClientException, IOException {
        mClient = new EWSClient(factory.getNetworkManager(), factory.getLicenseManager(), factory.getCertificateKeyRepository(), props);
    }

    /**
     * Narrows the inherited mRequest field to the subclass's request type with an unchecked cast.
     */
    @Override
    @SuppressWarnings("unchecked")
    public TRequest getRequest() {
        return (TRequest) mRequest;
    }

    @Override
    @SuppressWarnings("unchecked")
    public TResponse getResponse() throws InterruptedException {
        return (TResponse) mResponse;
    }

    /**
     * Must send the request and assign mResponse; whatever it stores is what sendCommand returns.
     */
    protected abstract void makeupResponse(CommandNotifier notifier) throws EWSClientException, EWSResponseException, IOException;

    /**
     * Fails fast with CanceledRequestException if aborted before any work. EWSClientException and
     * IOException pass through unchanged; any other exception becomes CanceledRequestException
     * when the command was aborted meanwhile, and is otherwise rethrown. Helper errors are
     * swallowed so that an exception from postProcess in the finally block cannot replace the
     * command's own exception, and postProcess and completed() run even when makeupResponse
     * throws.
     */
    public TResponse sendCommand(final CommandHelper helper, final CommandNotifier notifier) throws EWSClientException, EWSResponseException, IOException {
        // A notifier is required; the overloads that take none pass sBasicCommandNotifier.
        assert (notifier != null);

        // Step 1. Check if the request is aborted
        if (isAborted()) {
            throw new CanceledRequestException("Request aborted");
        }

        // Step 2. Initialize mResponse
        try {
            // Step 2-1. Pre-process; its exceptions are ignored
            try {
                if (helper != null) {
                    helper.preProcess();
                }
            } catch (Exception e) {
            }

            // Step 2-2. Call command specific user procedure
            makeupResponse(notifier);
        } catch (EWSClientException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            // An aborted request is reported as canceled
            if (isAborted()) {
                throw new CanceledRequestException("Request aborted");
            }
            // Rethrowing the caught Exception compiles because the only checked type left from
            // makeupResponse is EWSResponseException, so callers see the original exception.
            throw e;
        } finally {
            // Step 3. Call post process, it protects postProcess's exception
            try {
                if (helper != null) {
                    helper.postProcess();
                }
            } catch (Exception e) {
            }

            // Step 4. Mark the command completed
            completed();
        }

        // Step 5. Response may be valid or null
        return (TResponse) mResponse;
    }

    public TResponse sendCommand(final CommandHelper helper) throws EWSClientException, EWSResponseException, IOException {
        return sendCommand(helper, sBasicCommandNotifier);
    }

    public TResponse sendCommand(final CommandNotifier notifier) throws EWSClientException, EWSResponseException, IOException {
        return sendCommand(null, notifier);
    }

    public TResponse sendCommand() throws EWSClientException, EWSResponseException, IOException {
        return sendCommand(null, sBasicCommandNotifier);
    }

    /**
     * Per-command timeouts in milliseconds; EWSCommandGeneral gives the first to the client and
     * the second to the notifier. Most entries use 60,000 and 120,000, while ITEM_OPERATIONS uses
     * 3 * 60 * 1000 = 180,000 and 180,000 + 30,000 = 210,000.
     */
    public enum EWSCommand implements CommandTimeout {
        SERVICE_LOGIN("ServerLogin", 60 * 1000, 2 * 60 * 1000),
        GET_DEFAULT_CALENDAR_FOLDER("GetDefaultCalendarFolder",  60 * 1000, 2 * 60 * 1000),
        GET_SHARED_CALENDAR_FOLDERS("GetSharedCalendarFolders", 60 * 1000, 2 * 60 * 1000),
        GET_FOLDER_PERMISSIONS("GetFolderPermission", 60 * 1000, 2 * 60 * 1000),
        SYNC_FOLDER_ITEMS("SyncFolderItems", 1 * 60 * 1000, 2 * 60 * 1000),
        GET_SERVER_TIME_ZONES("GetServerTimeZones",  60 * 1000, 2 * 60 * 1000),
        LOAD_ATTACHMENT("LoadAttachment", 60 * 1000, 2 * 60 * 1000),
        MEETING_RESPONSE("MeetingResponse", 60 * 1000, 2 * 60 * 1000),
        SEND_RESPONSE_MESSAGE("SendResponseMessage", 60 * 1000, 2 * 60 * 1000),
        FIND_MESSAGE_ITEM("FindMessageItem", 60 * 1000, 2 * 60 * 1000),
        STREAM_NOTIFICATION("StreamNotification", 60 * 1000, 2 * 60 * 1000),
        MOVE_ITEMS("MoveItems", 60 * 1000, 2 * 60 * 1000),
        GENERAL_JOB("GeneralJob", 1 * 60 * 1000, 2 * 60 * 1000),
        ITEM_OPERATIONS("ItemOperations", 3 * 60 * 1000, 3 * 60 * 1000 + 30 * 1000),
        ONLINE_SEARCH("onlineSearch", 60 * 1000, 2 * 60 * 1000),
        FETCH_ITEM("fetchItem", 60 * 1000, 2 * 60 * 1000),
        EMPTY_FOLDER("emptyFolder", 60 * 1000, 2 * 60 * 1000),
        OUT_OF_OFFICE("OutOfOffice", 60 * 1000, 2 * 60 * 1000),
        FREE_BUSY("FreeBusy", 60 * 1000, 2 * 60 * 1000),
        FOLDER_MANAGE("FolderManage", 60 * 1000, 2 * 60 * 1000);

        private final String mName;
        private final int mTimeout;
        private final int mDisconnTimeout;

        EWSCommand(String name, int timeout, int disconnTimeout) {
            mName = name;
            mTimeout = timeout;
            mDisconnTimeout = disconnTimeout;
        }

        public String description() {
            return mName;
        }

        public int timeout() {
            return mTimeout;
        }

        public int disconnectTimeout() {
            return mDisconnTimeout;
        }
    }
}
