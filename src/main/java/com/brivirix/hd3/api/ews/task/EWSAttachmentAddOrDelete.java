/*
 * Applies attachment changes to an EWS item. New attachments are read from a content URI or a file
 * path and added as file attachments, marked inline or not. Removals parse each requested file
 * reference into an attachment id and drop the item's attachments with that id. Additions run
 * before removals, and removals need both the fetched item and a non-empty attachment collection.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.EWSAttachmentUtils;
import com.brivirix.hd3.api.ews.task.model.EWSAttachmentParam;
import com.brivirix.hd3.api.ews.task.model.EWSItemParam;
import com.brivirix.hd3.domain.manager.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;

public class EWSAttachmentAddOrDelete {
    private static final String TAG = "EWSAttachmentAddOrDelete";

    private final Context context;
    private final FileManager fileManager;

    public EWSAttachmentAddOrDelete(Context context, FileManager fileManager) {
        super();
        this.context = context;
        this.fileManager = fileManager;
    }

    /**
     * Adds to and removes from item's attachments. Deletion only runs when fetched is non-null and
     * item already holds attachments.
     */
    public void attachmentAddOrDelete(EWSItemParam itemParam, Item fetched, Item item, EWSAttachmentParam[] addAtts, EWSAttachmentParam[] deleteAtts) throws Exception {
        if (addAtts != null) {
            AttachmentCollection col = item.getAttachments();
            for (EWSAttachmentParam param : addAtts) {
                InputStream is = getInputStreamFrom(param);
                // A stream that cannot be opened is logged and skipped, so one bad attachment does
                // not stop the rest from being added.
                if (is == null) {
                    LogTimber.tag(TAG).w("failed to load attachment to upsync. %s", itemParam.getClientId());
                } else {
                    LogTimber.tag(TAG).v("add attachment !");
    
                    FileAttachment fileAttachment =  col.addFileAttachment(param.getFilename(), is);
                    boolean isInline = param.isInline();
                    fileAttachment.setIsInline(isInline);
                    // The client id becomes the content id only for inline attachments, but every
                    // added attachment gets it as its content location.
                    if (isInline) {
                    	fileAttachment.setContentId(param.getClientId());
                    }
                    fileAttachment.setContentLocation(param.getClientId());
                }
            }
        }
        if (fetched != null && deleteAtts != null) {
            AttachmentCollection col = item.getAttachments();
            if (col != null && col.getCount() > 0) {
                // Matches are collected first and removed afterwards, so the collection is never
                // changed while its items are being walked.
                List<Attachment> deleteList = Lists.newArrayList();
                for (EWSAttachmentParam param : deleteAtts) {
                	EWSAttachmentUtils.FileReference fileReference = new EWSAttachmentUtils.FileReference(param.getFileReference());
                	// Attachments with a null id never match. If several attachments share the
                	// requested id, all of them are removed.
                	String attachmentId = fileReference.extractAttachmentId();
                	
                    List<Attachment> atts = col.getItems();
                    for (Attachment att : atts) {
                        String id = att.getId();
                        if (id != null && id.equals(attachmentId)) {
                        	deleteList.add(att);
                        }
                    }
                }
                
                for (Attachment attachment : deleteList) {
                    LogTimber.tag(TAG).v("delete attachment !");
                    col.remove(attachment);
                }
            }
        }
    }

    /**
     * Prefers the content URI over the file path. Returns null when neither is set or when opening
     * fails, because the exception is printed and swallowed.
     */
    private InputStream getInputStreamFrom(EWSAttachmentParam param) {
        InputStream fis = null;
        try {
        	if (param.getContentUri() != null) {
        		fis = fileManager.openInputStream(param.getContentUri());
        	} else if (param.getFilePath() != null) {
	            File file = new File(param.getFilePath());
	            fis = new FileInputStream(file);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fis;
    }

}
