/*
 * Finds one attachment of an Exchange item by its id and writes the attachment's bytes to the
 * given output file, recording the file, a content type and a result code in a
 * FetchAttachmentResult that getResult returns. run binds the owner item with only its attachment
 * list loaded and picks the attachment whose id equals the stored one. File attachments are
 * streamed by the library through a cache temp file built in createTempStreamFile. Item
 * attachments are loaded as MIME content and copied out. Both paths wrap their output in
 * NxProgressOutputStream with the wrapped callback, and failures are stored in the result rather
 * than thrown, so callers read getResult after run.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.base.http.NxProgressOutputStream;
import com.brivirix.hd3.api.base.http.NxProgressStreamCallback;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.platform.cypher.file.IFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.misc.StreamFile;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.ItemId;

import org.apache.commons.io.IOUtils;

public class EWSTaskFetchAttachment extends EWSTask {
    private static final String TAG = "EWSTaskFetchAttachment";

    public static class FetchAttachmentResult implements EWSTaskResult {
        /**
         * Starts at the same code that run writes on any exception.
         */
        private int errorCode = 65632;
        private Exception exception = null;

        /**
         * Set only once a copy has completed, so it stays null when run fails.
         */
        private File file = null;
        private String contentType = null;

        @Override
        public int getErrorCode() {
            return errorCode;
        }

        @Override
        public void setErrorCode(int error) {
            errorCode = error;
        }

        @Override
        public Exception getException() {
            return exception;
        }

        @Override
        public void setException(Exception exception) {
            this.exception = exception;
        }

        public void setOutputFile(final File file) {
            this.file = file;
        }

        public File getOutputFile() {
            return file;
        }

        public void setContentType(final String type) {
            this.contentType = type;
        }

        public String getContentType() {
            return contentType;
        }
    }

    private final String ownerId;
    private final String attachmentId;
    private final File outputFile;
    private final NxProgressStreamCallback callback;
    /**
     * One result object is filled in by run and handed out by getResult; a second call to run
     * overwrites its fields.
     */
    private FetchAttachmentResult taskResult = new FetchAttachmentResult();

    public EWSTaskFetchAttachment(final Context context, DomainFactory factory, final String ownerId,
                                  final String attachmentId, final File outputFile,
                                  NxProgressStreamCallback callback) {
        super(context, factory);
        this.ownerId = ownerId;
        this.attachmentId = attachmentId;
        this.outputFile = outputFile;
        // Every progress stream built by this task gets the wrapper, not the raw callback.
        this.callback = new StreamCallbackSwitch(callback);
    }

    @Override
    public void run() {
        LogTimber.tag(TAG).v("run()");

        // Stays at the failure code unless a branch below replaces it.
        int result = 65632;
        Exception exception = null;

        try {
            // Asking only for the Attachments property keeps the bind request limited to the
            // attachment list.
            Item item = service.bindToItem(new ItemId(ownerId), new PropertySet(ItemSchema.Attachments));
            AttachmentCollection attachments = item.getAttachments();

            // 서버의 attachment Id를 가져와서, client에 저장한 attachmentId와 비교를 돌린다.
            int count = attachments.getCount();
            List<Attachment> items = attachments.getItems();
            Attachment attachment = null;
            boolean found = false;

            if (count > 0) {
                for (Attachment candidate : items) {
                    // This is an exact, case-sensitive comparison on the server id, and the first
                    // match ends the loop.
                    if (candidate.getId().equals(attachmentId)) {
                        attachment = candidate;
                        found = true;
                        break;
                    }
                }
            }

            // An empty collection and a list without a matching id both leave found false and
            // yield code 65622.
            if (!found) {
                result = 65622;
            } else {
                if (attachment instanceof FileAttachment) {
                    FileAttachment fileAttachment = (FileAttachment) attachment;
                    // A new cache temp file is created for every file attachment fetched and is
                    // passed to streamContent together with os.
                    StreamFile sf = createTempStreamFile();
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(outputFile));
                    try {
                        fileAttachment.streamContent(sf, os);
                        // A failed write of the buffered bytes fails the fetch here.
                        os.flush();
                    } finally {
                        // An exception from close is swallowed here, so it cannot replace one
                        // thrown by streamContent or flush.
                        try {
                            os.close();
                        } catch (Exception e) {
                            // Don't care
                        }
                    }
                    // These lines are reached only after streaming and flush have succeeded,
                    // because any exception jumps to the outer catch.
                    taskResult.setOutputFile(outputFile);
                    taskResult.setContentType(fileAttachment.getContentType());
                    result = 0;
                } else if (attachment instanceof ItemAttachment) {
                    ItemAttachment itemAttachment = (ItemAttachment) attachment;
                    // Loading MimeContent fills in the attached item's raw MIME bytes that are
                    // read below.
                    itemAttachment.load(ItemSchema.MimeContent);
                    Item attachedItem = itemAttachment.getItem();
                    if (attachedItem == null) {
                        return;
                    }

                    NxProgressOutputStream os = new NxProgressOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)), callback);
                    try {
                        // getContent yields a byte array, so the whole attached message is held in
                        // memory before it is copied.
                        InputStream is = new ByteArrayInputStream(attachedItem.getMimeContent().getContent());
                        IOUtils.copy(is, os);
                    }finally {
                        // A failure in close here propagates to the outer catch, unlike the
                        // guarded close in the file branch.
                        os.close();
                    }
                    taskResult.setOutputFile(outputFile);
                    // The content type is fixed because the bytes written are the attached item's
                    // MIME message.
                    taskResult.setContentType("message/rfc822");
                    result = 0;
                } else {
                    LogTimber.tag(TAG).v("invalid ews attachment instance");
                    // Any attachment subtype other than file or item gets the same code as a
                    // missing attachment.
                    result = 65622;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = 65632;
            exception = e;
        }

        // Both fields are written together at the end, so they always come from the same run.
        taskResult.setErrorCode(result);
        taskResult.setException(exception);
    }

    /**
     * Each call creates its own "response" .tmp cache file, and every method of the returned
     * StreamFile delegates to that IFile.
     */
    private StreamFile createTempStreamFile() {
        IFile file = factory.getFileManager().createCacheTempFile("response", ".tmp");
        return new StreamFile() {
            @Override
            public OutputStream createOutputStream() throws IOException {
                return new NxProgressOutputStream(file.newBufferedOutputStream(), callback);
            }

            @Override
            public InputStream createInputStream() throws IOException {
                return file.newBufferedInputStream();
            }

            @Override
            public boolean exists() {
                return file.exists();
            }

            @Override
            public long length() {
                return file.length();
            }

            @Override
            public void delete() {
                file.delete();
            }
        };
    }

    @Override
    public EWSTaskResult getResult() {
        return taskResult;
    }

    /**
     * Decorates the caller's callback: begin and process print a line to standard error and then
     * forward the call.
     */
    private final class StreamCallbackSwitch implements NxProgressStreamCallback {
        final NxProgressStreamCallback callback;

        public StreamCallbackSwitch(NxProgressStreamCallback callback) {
            this.callback = callback;
        }

        @Override
        public void begin() {
            System.err.println("!!! begin() !!!");
            callback.begin();
        }

        @Override
        public void process(int bufferSize) throws IOException {
            System.err.println("!!! process() !!! " + bufferSize);
            callback.process(bufferSize);
        }

        @Override
        public void end() {
        }

    }

}
