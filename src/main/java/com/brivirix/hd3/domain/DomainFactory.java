/*
 * Gives the EWS code access to the application's storage and services without depending on their
 * implementations. Every repository and manager is reached through one of these abstract getters,
 * and an implementation is passed in from outside, as EWSJobSyncProxy receives one through its
 * constructor. The interface declares no defaults, so an implementation must supply every member.
 */
package com.brivirix.hd3.domain;

import com.brivirix.hd3.domain.manager.ComplianceManager;
import com.brivirix.hd3.domain.manager.CrashReportManager;
import com.brivirix.hd3.domain.manager.EWSManager;
import com.brivirix.hd3.domain.manager.EmlManager;
import com.brivirix.hd3.domain.manager.EnvironmentManager;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.manager.IConversationIdGenerator;
import com.brivirix.hd3.domain.manager.LicenseManager;
import com.brivirix.hd3.domain.manager.NFALManager;
import com.brivirix.hd3.domain.manager.NetworkManager;
import com.brivirix.hd3.domain.manager.PIMManager;
import com.brivirix.hd3.domain.manager.PhotoManager;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.manager.UserAgentManager;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.CalendarRepository;
import com.brivirix.hd3.domain.repository.CertificateKeyRepository;
import com.brivirix.hd3.domain.repository.ContactsRepository;
import com.brivirix.hd3.domain.repository.EWSRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;
import com.brivirix.hd3.domain.repository.NotesRepository;
import com.brivirix.hd3.domain.repository.PolicyRepository;
import com.brivirix.hd3.domain.repository.TasksRepository;

/** The app core's repositories and managers, handed in to the back end. */
public interface DomainFactory {
    /**
     * Repositories come first, one getter per kind of stored data, followed by the managers for
     * app and platform services.
     */
    AccountRepository getAccountRepository();

    MailboxRepository getMailboxRepository();

    MessageRepository getMessageRepository();

    AttachmentRepository getAttachmentRepository();

    CalendarRepository getCalendarRepository();

    ContactsRepository getContactsRepository();

    NotesRepository getNotesRepository();

    TasksRepository getTasksRepository();

    HostAuthRepository getHostAuthRepository();

    PolicyRepository getPolicyRepository();

    EWSRepository getEWSRepository();

    EasCommandRepository getEasCommandRepository();

    CertificateKeyRepository getCertificateKeyRepository();

    FileManager getFileManager();

    NetworkManager getNetworkManager();

    LicenseManager getLicenseManager();

    ComplianceManager getComplianceManager();

    UserAgentManager getUserAgentManager();

    CrashReportManager getCrashReportManager();

    PhotoManager getPhotoManager();

    NFALManager getNFALManager();

    EWSManager getEWSManager();

    EmlManager getEmlManager();

    EnvironmentManager getEnvManager();

    SyncServiceManager getSyncServiceManager();

    PIMManager getPIMManager();

    Vendor getVendor();

    /**
     * The only member that takes an argument: a conversation-id generator is requested for a given
     * account id.
     */
    IConversationIdGenerator createConversationIdGenerator(long accountId);
}
