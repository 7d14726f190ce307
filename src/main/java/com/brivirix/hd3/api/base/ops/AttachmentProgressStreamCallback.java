/*
 * Serves as the stream callback of an attachment download. begin resets the counters, process is
 * called once per buffer to add its length and may abort the transfer, and end forces a final 100.
 * All progress goes through report, which calls mOnProgress only when the whole percentage
 * changes, so listeners see each value once per download.
 */
package com.brivirix.hd3.api.base.ops;

import com.brivirix.hd3.api.base.exception.CanceledRequestException;
import com.brivirix.hd3.api.base.http.NxProgressStreamCallback;
import com.brivirix.hd3.domain.entity.AttachmentEntity;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Turns downloaded byte counts into a percentage of the attachment size and reports each change.
 * The download is aborted with CanceledRequestException once isInterrupted answers true.
 */
public class AttachmentProgressStreamCallback implements NxProgressStreamCallback {
    private final AttachmentEntity mAttachment;
    private final Function2<AttachmentEntity, Integer, Unit> mOnProgress;
    private final Function0<Boolean> mIsInterrupted;
    private long mBytes;
    /**
     * -1 is not a real percentage, so the first report after begin, even a 0, always reaches the
     * listener.
     */
    private int mPercent = -1;

    public AttachmentProgressStreamCallback(AttachmentEntity attachment,
                                            Function2<AttachmentEntity, Integer, Unit> onProgress,
                                            Function0<Boolean> isInterrupted) {
        mAttachment = attachment;
        mOnProgress = onProgress;
        mIsInterrupted = isInterrupted;
    }

    @Override
    public void begin() {
        mBytes = 0;
        mPercent = -1;
    }

    @Override
    public void process(int bufferSize) throws IOException {
        if (Boolean.TRUE.equals(mIsInterrupted.invoke())) {
            throw new CanceledRequestException("Attachment download interrupted");
        }
        mBytes += bufferSize;
        long size = mAttachment.getSize();
        // Multiplies in long before dividing; e.g. 500 of 2000 bytes gives 25. A size of 0 or less
        // keeps the value at 0 until end reports 100.
        int percent = size <= 0 ? 0 : (int) Math.min(100, mBytes * 100 / size);
        report(percent);
    }

    @Override
    public void end() {
        report(100);
    }

    private void report(int percent) {
        if (percent != mPercent) {
            mPercent = percent;
            mOnProgress.invoke(mAttachment, percent);
        }
    }
}
