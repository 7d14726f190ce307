/*
 * Notifies the app's UI layer about attachment row changes.
 */
package com.brivirix.hd3.domain.manager;

import com.brivirix.hd3.domain.entity.AttachmentEntity;

public interface EnvironmentManager {
    /** Tells the UI that an attachment row changed. */
    void broadcastAttachment(AttachmentEntity attachment);
}
