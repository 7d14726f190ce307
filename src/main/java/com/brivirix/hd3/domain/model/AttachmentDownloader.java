/*
 * Downloads one attachment, in the foreground or the background, and can be stopped.
 */
package com.brivirix.hd3.domain.model;

import com.brivirix.hd3.domain.entity.AttachmentEntity;

public interface AttachmentDownloader {
    /** 0 = success, else a status code. */
    int download(AttachmentEntity attachment, boolean background);

    void forceStop();
}
