/*
 * Base for tasks that list folders another mailbox or the public store shares, filtered by folder
 * class. It holds the Exchange service, the context, the set of allowed class types and the
 * account and mailbox repositories, and subclasses implement execute for their own request type.
 * The protected helpers filter a folder by class, resolve a mailbox id to a display name, bind a
 * well-known folder in another mailbox and convert an id to EWS form. Each helper catches every
 * exception and falls back to a default value or null instead of throwing.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;

import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.api.ews.extension.FolderBindExtensionKt;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.IdFormat;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.misc.NameResolution;
import microsoft.exchange.webservices.data.misc.NameResolutionCollection;
import microsoft.exchange.webservices.data.misc.id.AlternateId;
import microsoft.exchange.webservices.data.misc.id.AlternateIdBase;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;

public abstract class AbstractGetSharedMailbox<T extends SharedFolderParam> {

    private static final String TAG = "AbstractGetSharedMailbox";
    protected final ExchangeService service;
    protected final Context context;
    protected final Set<EWSClassType> allowClassTypes;
    protected final DomainFactory domainFactory;
    protected final AccountRepository accountRepo;
    protected final MailboxRepository mailboxRepo;

    public AbstractGetSharedMailbox(Context context, ExchangeService service, Set<EWSClassType> allowClassTypes, DomainFactory domainFactory) {
        this.context = context;
        this.service = service;
        this.allowClassTypes = allowClassTypes;
        this.domainFactory = domainFactory;

        // Both repositories are fetched from the factory once, at construction, and kept for the
        // task's lifetime.
        this.accountRepo = domainFactory.getAccountRepository();
        this.mailboxRepo = domainFactory.getMailboxRepository();
    }

    public abstract List<EWSSharedFolderInfo>  execute(T request) throws Exception;

    /**
     * True only when the folder has a class string, that string maps to a known EWSClassType, and
     * that type is in allowClassTypes. A folder with no class, or with a class ofOrNull does not
     * recognise, is always rejected.
     */
    protected boolean containAllowFolderType(Folder f) throws ServiceLocalException {
        String folderClass = f.getFolderClass();
        if (folderClass != null) {
            EWSClassType type = EWSClassType.ofOrNull(f.getFolderClass());
            return type != null && allowClassTypes.contains(type);
        }
        return false;
    }

    protected String resolveUsername(ExchangeService service, String mbId, String defaultUsername) {
        String username = defaultUsername;
        try {
            // The search covers only the directory, with no contact details returned. Only the
            // first resolution's name is used. No match, or any exception, leaves defaultUsername
            // as the result.
            NameResolutionCollection nameResolutions = service.resolveName(mbId, ResolveNameSearchLocation.DirectoryOnly, false);
            if (nameResolutions.getCount() > 0) {
                for (NameResolution nameResolution : nameResolutions) {
                    EmailAddress emailAddress = nameResolution.getMailbox();
                    username = emailAddress.getName();
                    break;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return username;
    }

    /**
     * Targets the well-known folder inside the mailbox named by sharedId, not the signed-in user's
     * mailbox. Any bind failure is logged and yields null, so callers must check for null.
     */
    protected Folder bindFolder(Context context, ExchangeService service, WellKnownFolderName folderName, String sharedId) {
        FolderId folderId = new FolderId(folderName, new Mailbox(sharedId));

        Folder folder = null;

        try {
            folder = FolderBindExtensionKt.safeBind(service, folderId, true);
        } catch (Exception err) {
            err.printStackTrace();
            LogTimber.tag(TAG).d("folder bind failed [%s]", err.getMessage());
        }

        return folder;
    }

    /**
     * Treats serverId as a HexEntryId from the given mailbox and asks the server for the EwsId
     * form. Returns null when the call fails or the response is not an AlternateId, since the
     * failed cast is caught too.
     */
    protected String getConvertedEWSId(ExchangeService service, String serverId, String email) {
        AlternateId alternateId = new AlternateId();
        alternateId.setFormat(IdFormat.HexEntryId);
        alternateId.setMailbox(email);
        alternateId.setUniqueId(serverId);
        String itemId = null;

        try {
            AlternateIdBase base = service.convertId(alternateId, IdFormat.EwsId);
            AlternateId resAlternateId = (AlternateId) base;
            itemId = resAlternateId.getUniqueId();
        } catch (Exception err) {
            err.printStackTrace();
        }

        return itemId;
    }

}
