/*
 * Background task that binds a folder on the Exchange server and reads the effective rights on it.
 * Only CalendarFolder is handled, and any other class is just logged. The mailbox details given to
 * the constructor are only stored and returned by the getters. getFolder stays null when the class
 * is unsupported, the bind returns nothing or an exception occurs.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.extension.FolderBindExtensionKt;

import java.util.EnumSet;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.CalendarFolder;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;

public class EWSFolderBindThread extends AbstractEWSThread {
    private static final String TAG = EWSFolderBindThread.class.getSimpleName();

	/**
	 * Compared by identity with CalendarFolder.class, so a subclass passed here counts as
	 * unsupported.
	 */
	private final Class klass;
	private final FolderId folderId;
	private final String emailAddress;
	private final String displayName;
	private final String shortcutName;
	private final int mailboxType;
	private final int wlinkFlagsValue;
    private Folder folder;
    private EnumSet<EffectiveRights> effectiveRights;
	
	public EWSFolderBindThread(Class klass, FolderId folderId, String emailAddress, String displayName, String shortcutName, int mailboxType, int wlinkFlagsValue) {
		super();
		this.klass = klass;
		this.folderId = folderId;
		this.emailAddress = emailAddress;
		this.displayName = displayName;
		this.shortcutName = shortcutName;
		this.mailboxType = mailboxType;
		this.wlinkFlagsValue = wlinkFlagsValue;
		this.folder = null;
	}

	@Override
	public void execute(Context context, ExchangeService service) {
		try {
			if (klass == CalendarFolder.class) {
				folder = FolderBindExtensionKt.safeBind(service, folderId, false);
				// Effective rights are read only when the bind returned a folder, so they stay
				// null otherwise.
				if (folder != null) {
					effectiveRights = FolderBindExtensionKt.getSafeEffectiveRights(folder);
				}
			} else {
			    LogTimber.tag(TAG).d("not supported folder: %s", klass.getSimpleName());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogTimber.tag(TAG).d("folder bind failed [%s]", e.getMessage());
		}
	}

	public Folder getFolder() {
		return this.folder;
	}

	/**
	 * Returns the stored rights without contacting the server. The value is null when nothing was
	 * bound.
	 */
	public EnumSet<EffectiveRights> getEffectiveRights() throws ServiceLocalException {
        return this.effectiveRights;
    }
	
	public String getEmailAddress() { return emailAddress; }

	public String getDisplayName() { return displayName; }

	public String getShortcutName() { return shortcutName; }

	public int getMailboxType() { return mailboxType; }

	public int getWlinkFlagsValue() { return wlinkFlagsValue; }
}
