/*
 * Keeps one EWS streaming subscription for a mailbox and turns server pushes into callback
 * notifications. When the mailbox id is virtual, it watches every pushable folder of the account;
 * otherwise it watches only the folder given in the callback params. start builds the folder list,
 * subscribes, registers this object for notifications and errors and a DisconnectedEvent for
 * disconnects, then opens the connection; stop detaches those handlers, unsubscribes and closes.
 * The reopen flag sets the lifetime: when false, the first notification batch or error calls stop,
 * so the connection is one-shot; when true, it stays up and a disconnect tries to reopen it,
 * falling back to onFolderExpired. start and stop are synchronized and hold the wake lock for
 * their whole run.
 */
package com.brivirix.hd3.api.ews.task;

import android.content.Context;

import com.google.common.collect.Sets;
import com.brivirix.hd3.LogTimber;
import com.brivirix.hd3.domain.DomainFactory;
import com.brivirix.hd3.domain.entity.AccountEntity;
import com.brivirix.hd3.domain.entity.MailboxEntity;
import com.brivirix.hd3.domain.manager.SyncServiceManager;
import com.brivirix.hd3.domain.model.ews.IEWSGlobalPushWakeLock;
import com.brivirix.hd3.domain.model.ews.IEWSStreamingNotificationCb;
import com.brivirix.hd3.domain.repository.AccountRepository;
import com.brivirix.hd3.domain.repository.EasCommandRepository;
import com.brivirix.hd3.domain.repository.MailboxRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.notification.EventType;
import microsoft.exchange.webservices.data.notification.FolderEvent;
import microsoft.exchange.webservices.data.notification.ItemEvent;
import microsoft.exchange.webservices.data.notification.NotificationEvent;
import microsoft.exchange.webservices.data.notification.NotificationEventArgs;
import microsoft.exchange.webservices.data.notification.StreamingSubscription;
import microsoft.exchange.webservices.data.notification.StreamingSubscriptionConnection;
import microsoft.exchange.webservices.data.notification.SubscriptionErrorEventArgs;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;

public class EWSStreamingNotifications implements
        StreamingSubscriptionConnection.INotificationEventDelegate,
        StreamingSubscriptionConnection.ISubscriptionErrorDelegate {
    private static final String TAG = EWSStreamingNotifications.class.getSimpleName();
    final ExchangeService exchangeService;
    final IEWSStreamingNotificationCb callback;
    final Context context;
    private final IEWSGlobalPushWakeLock wakeLock;
    /**
     * Copied from the mailbox id in the constructor and used as the key for every wakeLock acquire
     * and release in start and stop.
     */
    private final long uniqueId;
    private final MailboxRepository mailboxRepo;
    private final EasCommandRepository easCommandRepo;
    /**
     * Assigned in start after subscribing; stop closes it but leaves the reference set.
     */
    private StreamingSubscriptionConnection conn;
    /**
     * Assigned in start and set back to null by stop only after a successful unsubscribe, so a
     * failed unsubscribe is tried again on the next stop.
     */
    private StreamingSubscription subscription;
    private final AccountRepository accountRepo;
    private final SyncServiceManager syncServiceManager;

    private static final int EWS_MAX_DURATION_IN_MIN = 15;

    private static final long EWS_MAX_DURATION_IN_SEC = EWS_MAX_DURATION_IN_MIN * 60L;
    private static final long EWS_MAX_DURATION_IN_MILLIS = EWS_MAX_DURATION_IN_SEC * 1000L;

    /**
     * Read by both delegates and by DisconnectedEvent; the default false makes each start good for
     * one batch of events.
     */
    private boolean reopen = false;

    /**
     * Registered only through addOnDisconnect, and reaches the owner's connection and callback
     * through the owner's private getters.
     */
    private static class DisconnectedEvent implements StreamingSubscriptionConnection.ISubscriptionErrorDelegate {
        final EWSStreamingNotifications parent;

        public DisconnectedEvent(EWSStreamingNotifications parent) {
            this.parent = parent;
        }

        @Override
        public void subscriptionErrorDelegate(Object o, SubscriptionErrorEventArgs subscriptionErrorEventArgs) {
            final Exception e = subscriptionErrorEventArgs.getException();
            LogTimber.tag(TAG).v("EWS Streaming Notifications. !!! disconnected event received !!! %s",
                    e == null ? "" : e.getMessage());

            // With reopen set, the same connection is reopened if it is closed; when conn is null
            // nothing happens and no callback fires.
            if (parent.isConnectionReopen()) {
                StreamingSubscriptionConnection conn = parent.getStreamingSubscriptionConnection();
                try {
                    if (conn != null) {
                        if (!conn.getIsOpen()) {
                            conn.open();
                        }
                    }
                } catch (Exception ex) {
                    // A failed reopen reports the folder expired, so the owner subscribes again.
                    ex.printStackTrace();
                    IEWSStreamingNotificationCb callback = parent.getCallback();
                    callback.onFolderExpired(callback.getParams().getAccountId(),
                            callback.getParams().getMailboxId());
                }
            } else {
                // notify a folder expired.
                IEWSStreamingNotificationCb callback = parent.getCallback();
                callback.onFolderExpired(callback.getParams().getAccountId(),
                        callback.getParams().getMailboxId());
            }
        }
    }

    /**
     * The wake lock, the lock key and the repositories are fixed here; start reads the account and
     * folder ids from the callback params on each call, so it picks up whatever those params hold
     * at that moment.
     */
    EWSStreamingNotifications(Context context, DomainFactory factory, ExchangeService exchangeService,
                              IEWSStreamingNotificationCb callback) {
        this.context = context;
        this.exchangeService = exchangeService;
        this.callback = callback;
        this.wakeLock = callback.getParams().getWakeLock();
        this.uniqueId = callback.getParams().getMailboxId();
        this.mailboxRepo = factory.getMailboxRepository();
        this.easCommandRepo = factory.getEasCommandRepository();
        this.accountRepo = factory.getAccountRepository();
        this.syncServiceManager = factory.getSyncServiceManager();
    }

    @Override
    public void notificationEventDelegate(Object o, NotificationEventArgs notificationEventArgs) {
        LogTimber.tag(TAG).v("notificationEventDelegate: %s",
                o == null ? "-" : o.toString());

        List<ItemId> newItemIds = new ArrayList<>();
        // A set, so several events in one folder queue a single sync for that folder.
        Set<String> folderIds = Sets.newHashSet();

        final long accountId = callback.getParams().getAccountId();

        for (NotificationEvent event : notificationEventArgs.getEvents()) {
            // Null events are skipped, and folder events are only logged, so they add no folder id
            // to sync.
            if (event != null) {
                final EventType eventType = event.getEventType();
                LogTimber.tag(TAG).v("==> event type: " + eventType);

                if (event instanceof ItemEvent) {
                    LogTimber.tag(TAG).v("\tItem event !");
                    newItemIds.add(((ItemEvent) event).getItemId());

                    if (event.getParentFolderId() != null) {
                        folderIds.add(event.getParentFolderId().getUniqueId());
                    }
                    // A move or copy changes the folder it left too.
                    if (event.getOldParentFolderId() != null) {
                        folderIds.add(event.getOldParentFolderId().getUniqueId());
                    }
                } else if (event instanceof FolderEvent) {
                    LogTimber.tag(TAG).v("\tFolder event !");
                }
            }
        }

        // A virtual mailbox spans many folders, so each changed folder's server id is mapped back
        // to its local mailbox and a sync command is queued; ids with no matching mailbox are
        // ignored. A single-folder subscription queues nothing here and relies on the callback
        // below.
        if (MailboxEntity.isVirtualMailbox(callback.getParams().getMailboxId())) {
            for (String folderId : folderIds) {
                MailboxEntity mailbox = mailboxRepo.getAccountIdAndServerId(accountId, folderId);
                if (mailbox != null) {
                    easCommandRepo.enqueue(mailbox.getId(), mailbox.getAccountKey(), mailbox.getType(), "SYNC_FROM_PING");
                }
            }
        }

        // Fires once per batch, even when the batch held only folder events or null entries.
        callback.onFolderChanged(accountId, callback.getParams().getMailboxId());
        // Without reopen the subscription ends after this first batch, and the owner must call
        // start again to keep receiving events.
        if (!reopen) {
            stop();
        }
    }

    @Override
    public void subscriptionErrorDelegate(Object o, SubscriptionErrorEventArgs subscriptionErrorEventArgs) {
        LogTimber.tag(TAG).v("subscriptionErrorDelegate: %s",
                o == null ? "-" : o.toString());

        final Exception e = subscriptionErrorEventArgs.getException();
        LogTimber.tag(TAG).v("Error: %s",
                e == null ? "-" : e.getMessage());

        // Errors end a one-shot connection the same way; with reopen set they are only logged.
        if (!reopen) {
            stop();
        }
    }

    /**
     * The wake lock is acquired inside the try and released in finally, so it is freed on the
     * early return and on any exception. Exceptions are printed and swallowed, so a failed start
     * leaves conn and subscription as they were or partly set, and the caller is not told.
     */
    public synchronized void start() {
        LogTimber.tag(TAG).d("EWS Streaming Notifications start [%d]", callback.getParams().getMailboxId());
        try {
            if (wakeLock != null) {
                wakeLock.acquire(uniqueId);
            }

            List<FolderId> folders = new ArrayList<>();
            final long mailboxId = callback.getParams().getMailboxId();
            if (MailboxEntity.isVirtualMailbox(mailboxId)) {
                AccountEntity account = accountRepo.getAccount(callback.getParams().getAccountId());
                // Stays null when the account is missing, and is passed on unchanged to
                // getMailboxesForPush.
                Set<String> authToSync = null;
                if (account != null) {
                    authToSync = syncServiceManager.getSyncableMailboxKinds(account);
                }

                List<MailboxEntity> mailboxes = mailboxRepo.getMailboxesForPush(callback.getParams().getAccountId(), authToSync);
                // With no pushable mailboxes the method returns before subscribing; the finally
                // block still releases the wake lock.
                if (mailboxes.isEmpty()) {
                    return;
                }

                for (MailboxEntity m : mailboxes) {
                    FolderId id = new FolderId(m.getServerId());
                    folders.add(id);
                }
            } else {
                folders.add(new FolderId(callback.getParams().getFolderId()));
            }

            // Only created, copied, moved, modified and deleted events are requested; other event
            // types never reach notificationEventDelegate.
            subscription = exchangeService.subscribeToStreamingNotifications(folders,
                    EventType.Created, EventType.Copied, EventType.Moved, EventType.Modified,
                    EventType.Deleted);
            // The second argument is the connection lifetime in minutes.
            conn = new StreamingSubscriptionConnection(exchangeService, EWS_MAX_DURATION_IN_MIN);
            conn.addSubscription(subscription);

            // This object receives both notifications and subscription errors, while disconnects
            // go to a separate DisconnectedEvent so they can reopen the connection.
            conn.addOnNotificationEvent(this);

            conn.addOnSubscriptionError(this);
            conn.addOnDisconnect(new DisconnectedEvent(this));
            conn.open();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wakeLock != null) {
                wakeLock.release(uniqueId);
            }
        }
    }

    public synchronized void stop() {
        LogTimber.tag(TAG).v("EWS Streaming Notifications stop [%d]", callback.getParams().getMailboxId());
        try {
            if (wakeLock != null) {
                wakeLock.acquire(uniqueId);
            }

            // Handlers are detached first, so nothing that follows can call onFolderChanged or
            // onFolderExpired through this object.
            if (conn != null) {
                conn.clearNotificationEvent();
                conn.clearSubscriptionError();
                conn.clearDisconnect();
            }

            // A failed unsubscribe is caught on its own so the connection is still closed.
            try {
                if (subscription != null) {
                    subscription.unsubscribe();
                    subscription = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (wakeLock != null) {
                wakeLock.release(uniqueId);
            }
        }
    }

    private StreamingSubscriptionConnection getStreamingSubscriptionConnection() {
        return conn;
    }

    private IEWSStreamingNotificationCb getCallback() {
        return callback;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Set true before events arrive to keep the connection across batches and reopen it after a
     * disconnect.
     */
    public void setConnectionReopen(boolean reopen) {
        this.reopen = reopen;
    }

    public boolean isConnectionReopen() {
        return reopen;
    }
}
