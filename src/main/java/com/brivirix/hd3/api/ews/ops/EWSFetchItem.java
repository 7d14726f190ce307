/*
 * Fetches one item by its server id, turns it into a MessageEntity, saves it and returns it. The
 * constructor resolves the repositories, the compliance settings and the veritas object once.
 * execute runs EWSJobFetchItem and takes the first fetch result. It builds the entity with
 * SearchMessageRepository.createEmailItem through an EmailAdapterHelper, then fills in account,
 * mailbox, server id and source mailbox before saving. An empty result list returns null, and so
 * does any exception, including one from parsing the account's protocol version.
 */
package com.brivirix.hd3.api.ews.ops;

import android.content.Context;

import com.google.common.collect.Lists;
import com.brivirix.hd3.api.base.job.EmailAdapterHelper;
import com.brivirix.hd3.api.base.job.SearchMessageRepository;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ApplicationDataElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSync.ClassElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.brivirix.hd3.api.base.protocol.namespace.AirSyncBase.BodyElement;
import com.brivirix.hd3.api.base.protocol.namespace.RightsManagement.RightsManagementLicenseElement;
import com.brivirix.hd3.api.ews.job.EWSJobFetchItem;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.nfm.NFMVeritas;

import java.util.List;

public class EWSFetchItem extends EWSOperations{
    private static final String TAG = "EWSFetchItem";
    private final MailboxRepository mMailboxRepo;
    private final ComplianceManager mComplianceManager;
    private final boolean mUseAttachmentEncryption;
    private final NFMVeritas mVeritas;
    private final SearchMessageRepository mSearchMessageRepo;
    private final MessageRepository mMessageRepo;

    public EWSFetchItem(Context context, AccountEntity account, CommandAlarm commandAlarm,
                        final DomainFactory factory) {
        super(context, account, commandAlarm, factory);

        mMailboxRepo = factory.getMailboxRepository();
        mComplianceManager = factory.getComplianceManager();
        // Read once at construction, so later changes to the compliance setting don't reach this
        // instance.
        mUseAttachmentEncryption = mComplianceManager.needInAppEncryption();
        mVeritas = mComplianceManager.getVeritas(account);
        mSearchMessageRepo = new SearchMessageRepository(context, mDomainFactory);
        mMessageRepo = factory.getMessageRepository();
    }

    /**
     * Returns null when the job yields no result or anything throws; only the job's result list is
     * checked, not its return code.
     */
    public MessageEntity execute(MailboxEntity mailbox, String itemId) {
        try {
            final EWSJobFetchItem job = new EWSJobFetchItem(mContext, mDomainFactory, this, mAccount, itemId);
            job.run(mAccount, getProperties());
            List<EWSJobFetchItem.FetchResult> fetchResultList = job.getFetchResult();
            if (fetchResultList.isEmpty()) {
                return null;
            }

            // Double.parseDouble throws on a null or non-numeric protocol version string, and the
            // outer catch then returns null.
            final EmailAdapterHelper adapterHelper = new EmailAdapterHelper(mContext,
                    mDomainFactory, mVeritas,
                    mAccount, null, null, mAccount.getEmailAddress(),  mAccount.getServerType(),
                    Double.parseDouble(mAccount.getProtocolVersion()));

            List<MailboxEntity> mailboxReferences = mMailboxRepo.getMailboxReference(mAccount.getId(), true);
            // Only the first result is used; any further results are ignored.
            EWSJobFetchItem.FetchResult fetchResult = fetchResultList.get(0);
            ApplicationDataElement.EmailProperties email = fetchResult.getEmail();
            BodyElement body = fetchResult.getBody();
            AttachmentsElement attachments = fetchResult.getAttachments();
            RightsManagementLicenseElement rmLicense = fetchResult.getRmLicense();

            // The literal "2", the 0 and the boolean flags are positional Param arguments and are
            // the same for every fetch.
            SearchMessageRepository.Param param = new SearchMessageRepository.Param(mAccount,
                    fetchResult.getServerId(),
                    "2",
                    ClassElement.EMAIL, fetchResult.getCollectionId(), email, body,
                    attachments, rmLicense, mVeritas, mailboxReferences, 0,
                    true, null,
                    false, false, mUseAttachmentEncryption);
            MessageEntity searchEmail = mSearchMessageRepo.createEmailItem(adapterHelper, param);
            searchEmail.setAccountKey(mAccount.getId());
            // The caller's mailbox becomes the stored mailbox, while the source mailbox comes from
            // the type-0 lookup below.
            searchEmail.setMailboxKey(mailbox.getId());
            searchEmail.setServerId(fetchResult.getServerId());
            // mailbox type 0 is the inbox
            long sourceMailboxId = mMailboxRepo.findMailboxOfType(mAccount.getId(), 0);
            searchEmail.setSourceMailboxKey(sourceMailboxId);
            // Wrapped in a one-element list because the repository save takes a list.
            mMessageRepo.save(Lists.newArrayList(searchEmail));
            return searchEmail;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
