/*
 * Looks up one directory entry for the given text and turns it into a shared calendar entry that
 * shows only free/busy time, returning at most one item. execute checks that the text parses as an
 * address, resolves the raw text against the directory, and builds the entry from the first
 * resolved mailbox. Any failure yields an empty list instead of an exception.
 */
package com.brivirix.hd3.api.ews.task.folder;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.ews.converter.EWSConverterKt;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.model.EWSSharedFolderInfo;
import com.brivirix.hd3.domain.model.ews.EWSClassType;
import com.brivirix.hd3.domain.utils.mime.mail.Address;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.search.ResolveNameSearchLocation;
import microsoft.exchange.webservices.data.core.enumeration.service.EffectiveRights;
import microsoft.exchange.webservices.data.misc.NameResolution;
import microsoft.exchange.webservices.data.misc.NameResolutionCollection;
import microsoft.exchange.webservices.data.property.complex.EmailAddress;

/**
 * FreeBusy 정보를 가진 공유 메일박스 계정을 찾는다.
 */
public class GetSharedFreeBusyFolder extends AbstractGetSharedMailbox<SharedFolderParam.StringParam> {
    private static final String TAG = "GetSharedFreeBusyFolder";

    public GetSharedFreeBusyFolder(Context context,
                                   ExchangeService service,
                                   Set<EWSClassType> allowClassTypes,
                                   DomainFactory factory) {
        super(context, service, allowClassTypes, factory);
    }
    @Override
    public List<EWSSharedFolderInfo> execute(SharedFolderParam.StringParam param) {
        // Parsing only gates the lookup: text that yields no addresses returns an empty list
        // without calling the server, while the resolution below uses the unparsed text.
        Address[] addrs = Address.parse(param.getValue());
        if (addrs.length == 0) {
            return Lists.newArrayList();
        }

        try {
            // DirectoryOnly limits the search to the directory, and false asks for no contact
            // details, so only the mailbox name and address are read below.
            NameResolutionCollection nameResolutions = service.resolveName(param.getValue(), ResolveNameSearchLocation.DirectoryOnly, false);
            if (nameResolutions.getCount() == 0) {
                return Lists.newArrayList();
            } else if (nameResolutions.getCount() > 0) {
                // 첫 번째 결과만 사용한다.
                for (NameResolution nameResolution : nameResolutions) {
                    EmailAddress emailAddress = nameResolution.getMailbox();
                    String mailboxEmailAddress = emailAddress.getAddress();

                    // No folder is bound: the mailbox address fills the parent id, folder id and
                    // email fields alike, and rights are reduced to ViewTimeOnly with the FreeBusy
                    // association.
                    return Lists.newArrayList(new EWSSharedFolderInfo(EWSClassType.IPFAppointment,
                            emailAddress.getName(),
                            mailboxEmailAddress,
                            mailboxEmailAddress,
                            mailboxEmailAddress,
                            emailAddress.getName(),
                            emailAddress.getName(),
                            65,
                            EWSConverterKt.toPermissionRights(EnumSet.of(EffectiveRights.ViewTimeOnly)),
                            EWSSharedFolderInfo.FolderId.AssociateType.FreeBusy, false));
                }
            }
        } catch (Exception ex) {
            // Errors are printed and swallowed, falling through to the empty list below.
            ex.printStackTrace();
        }

        return Lists.newArrayList();
    }
}
