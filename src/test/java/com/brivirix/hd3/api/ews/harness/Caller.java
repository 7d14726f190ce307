/*
 * Builds the app side that the EWS code under test needs: a started ExchangeServer, an account and
 * host auth as Bean entities pointing at it, and a DomainFactory whose every interface getter
 * returns its own Mockito mock. The constructor stubs the lookups the code makes (owner account,
 * host auth, user agent, network state) and routes what the code creates into the public lists and
 * the temporary directory, so tests can read them back. mailbox registers extra mailboxes on
 * demand, and close stops the server.
 */
package com.brivirix.hd3.api.ews.harness;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.Context;

import com.brivirix.hd3.api.ews.client.EWSServiceManager;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.AttachmentEntity;
import com.brivirix.hd3.domain.entity.HostAuthEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.entity.MessageEntity;
import com.brivirix.hd3.domain.http.CommandAlarm;
import com.brivirix.hd3.domain.manager.FileManager;
import com.brivirix.hd3.domain.platform.cypher.SecureString;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.AttachmentRepository;
import com.brivirix.hd3.domain.repository.HostAuthRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;
import com.brivirix.hd3.domain.repository.MessageRepository;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.exchange.ExchangeServer;

/**
 * Plays the app core in the tests: a started Exchange stand-in, an EWS account pointing at it, and a
 * DomainFactory whose repositories and managers are Mockito mocks. What the jobs create or save
 * (messages, attachments and their files, mailboxes) is kept in memory here.
 */
public final class Caller implements AutoCloseable {
    /**
     * Used both as the account's id and as the key of every account and mailbox lookup stubbed
     * below.
     */
    public static final long ACCOUNT_ID = 1;

    /**
     * Started in the constructor and stopped in close, so each Caller owns one server.
     */
    public final ExchangeServer server;
    public final Context context = RuntimeEnvironment.getApplication();
    public final DomainFactory factory = mock(DomainFactory.class);
    public final CommandAlarm alarm = mock(CommandAlarm.class);
    public final HostAuthEntity hostAuth;
    public final AccountEntity account;
    /**
     * A fresh temporary directory per Caller; cache files, temp files and saved attachments are
     * all created in it.
     */
    public final File files;
    /** Messages the jobs saved through MessageRepository.save. */
    public final List<MessageEntity> savedMessages = new ArrayList<>();
    /** Attachments the jobs created through AttachmentRepository.createEmptyAttachment. */
    public final List<AttachmentEntity> attachments = new ArrayList<>();

    public Caller() throws Exception {
        new EWSServiceManager(null).clear();
        server = new ExchangeServer().start();
        files = Files.createTempDirectory("caller").toFile();
        // Every no-argument factory getter with an interface return type is stubbed once with a
        // new mock, so later calls such as factory.getMessageRepository() keep returning that same
        // mock, which can then be stubbed further or verified.
        for (Method m : DomainFactory.class.getMethods()) {
            if (m.getParameterCount() == 0 && m.getReturnType().isInterface()) {
                when(m.invoke(factory)).thenReturn(mock(m.getReturnType()));
            }
        }
        // Id 1 matches the account's hostAuthKeyRecv, which is how the two are tied together.
        hostAuth = Bean.of(HostAuthEntity.class, "id", 1L, "address", server.host(), "loginId", "user",
                "password", new SecureString("password"));
        // The account's address and URL come from the started server, so all EWS calls reach it;
        // the address can be changed later through Bean.values.
        account = Bean.of(AccountEntity.class, "id", ACCOUNT_ID, "emailAddress", server.mailbox().email(),
                "primaryEmail", server.mailbox().email(), "hostAuthKeyRecv", 1L, "ewsUrl", server.url(),
                "protocolType", 2, "saved", true, "exchangeBuildNumber", server.serverBuild());

        AccountRepository accounts = factory.getAccountRepository();
        // Any non-null argument resolves to this account, and null resolves to nothing.
        when(accounts.findOwnerAccount(any())).thenAnswer(i -> i.getArgument(0) == null ? null : account);
        when(accounts.getOrCreateHostAuthRecv(any())).thenReturn(hostAuth);
        when(accounts.getAccount(ACCOUNT_ID)).thenReturn(account);
        HostAuthRepository hostAuths = factory.getHostAuthRepository();
        when(hostAuths.getHostAuthWithId(1L)).thenReturn(hostAuth);
        when(factory.getUserAgentManager().getDefaultUserAgent()).thenReturn("caller-test");
        when(factory.getNetworkManager().getNetworkConnected()).thenReturn(true);

        MessageRepository messages = factory.getMessageRepository();
        // Each new message starts with id -1 and takes its other fields from the code that fills
        // it.
        when(messages.createEmptyMessage()).thenAnswer(i -> Bean.of(MessageEntity.class, "id", -1L));
        // save gets a collection, and every element is recorded before 0 is returned.
        when(messages.save(any())).thenAnswer(i -> {
            savedMessages.addAll(i.getArgument(0));
            return 0;
        });
        AttachmentRepository attachmentRepository = factory.getAttachmentRepository();
        when(attachmentRepository.createEmptyAttachment()).thenAnswer(i -> {
            // Ids follow the list size, so the first attachment is 1 and the next 2; since the
            // list is never cleared they keep rising across calls within a test.
            AttachmentEntity a = Bean.of(AttachmentEntity.class, "id", (long) attachments.size() + 1);
            attachments.add(a);
            return a;
        });
        FileManager fileManager = factory.getFileManager();
        when(fileManager.getCacheDir()).thenReturn(files);
        // The mock's prefix and suffix arguments are passed on to File.createTempFile, which
        // rejects a prefix shorter than three characters.
        when(fileManager.createCacheTempFile(any(), any())).thenAnswer(i ->
                new PlainFile(File.createTempFile(i.getArgument(0), i.getArgument(1), files)));
        when(fileManager.createTempFile(any(), any(), any())).thenAnswer(i ->
                new PlainFile(File.createTempFile(i.getArgument(0), i.getArgument(1), files)));
        when(fileManager.createSMIMEFile(any())).thenAnswer(i -> new PlainFile(File.createTempFile("smime", ".eml", files)));
        // The stream is copied to "attachment-<id>" and its file URI is stored as contentUri;
        // Files.copy throws if that file already exists, which relies on the ids above being
        // unique.
        doAnswer(i -> {
            AttachmentEntity a = i.getArgument(1);
            File f = new File(files, "attachment-" + a.getId());
            Files.copy((InputStream) i.getArgument(0), f.toPath());
            Bean.values(a).put("contentUri", f.toURI().toString());
            return null;
        }).when(fileManager).saveAttachment(any(), any());
    }

    /** A mailbox of the account, known to MailboxRepository by id and by server id. */
    public MailboxEntity mailbox(long id, String serverId, int type, Object... pairs) {
        // The eight fixed entries go first and the caller's pairs after them, so a pair reusing a
        // key such as "type" overrides the fixed value.
        Object[] all = new Object[pairs.length + 8];
        System.arraycopy(new Object[]{"id", id, "serverId", serverId, "type", type, "accountKey", ACCOUNT_ID}, 0, all, 0, 8);
        System.arraycopy(pairs, 0, all, 8, pairs.length);
        MailboxEntity box = Bean.of(MailboxEntity.class, all);
        MailboxRepository boxes = factory.getMailboxRepository();
        // The same entity is returned by id, by server id and by account plus server id, so every
        // lookup path finds the one object the test holds.
        when(boxes.getMailbox(id)).thenReturn(box);
        when(boxes.findMailbox(ACCOUNT_ID, serverId)).thenReturn(box);
        when(boxes.getAccountIdAndServerId(ACCOUNT_ID, serverId)).thenReturn(box);
        return box;
    }

    @Override
    public void close() throws IOException {
        // Only the server is stopped; the temporary directory is left in place.
        server.stop();
    }
}
