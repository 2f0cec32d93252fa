package com.evdedex.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import androidx.annotation.Nullable;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.api.request.PublishEvent;
import com.evdedex.api.request.message.FilePublishMessage;
import com.evdedex.api.response.events.MessagingEventNotification;
import com.evdedex.api.response.model.ContentType;
import com.evdedex.api.response.model.DeliveryStatusUpdateInfo;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.infra.CommandCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.database.DatabaseTable;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.managers.PreferenceManager;
import com.evdedex.infra.model.types.FailureReason;
import com.evdedex.infra.network.socket.ResponseCallback;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.infra.network.socket.SocketStateListener;
import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.messaging.cache.ConversationsCacheProvider;
import com.evdedex.messaging.cache.DialogsCacheProvider;
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback;
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionTask;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.commands.tasks.GetPendingPRMSGTask;
import com.evdedex.messaging.commands.tasks.IdpTask;
import com.evdedex.messaging.commands.tasks.LPTagTask;
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager;
import com.evdedex.messaging.commands.tasks.OfflineModeSubscriptionRequestCallback;
import com.evdedex.messaging.commands.tasks.UpdateConversationFieldTask;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.controller.ConnectionsController;
import com.evdedex.messaging.model.AmsConversations;
import com.evdedex.messaging.model.AmsDialogs;
import com.evdedex.messaging.model.AmsFiles;
import com.evdedex.messaging.model.AmsMessages;
import com.evdedex.messaging.model.AmsUsers;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.Dialog;
import com.evdedex.messaging.model.FileMessage;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.network.socket.ExConversationChangeNotificationResponseHandler;
import com.evdedex.messaging.network.socket.requests.CloseCobrowseDialogRequest;
import com.evdedex.messaging.network.socket.requests.NewConversationRequest;
import com.evdedex.messaging.network.socket.requests.SendMessageRequest;
import com.evdedex.messaging.network.socket.requests.SubscribeExConversationsRequest;
import com.evdedex.messaging.network.socket.requests.SubscribeMessagingEventsRequest;
import com.evdedex.messaging.offline.OfflineConversationRepositoryImpl;
import com.evdedex.messaging.offline.OfflineDialogRepositoryImpl;
import com.evdedex.messaging.offline.OfflineMessagesControllerImpl;
import com.evdedex.messaging.offline.OfflineMessagesRepositoryImpl;
import com.evdedex.messaging.offline.OfflineMessagingManager;
import com.evdedex.messaging.provider.FileMessageProviderImpl;
import com.evdedex.messaging.provider.FileUploadProgressProviderImpl;
import com.evdedex.messaging.wm.WelcomeMessageManager;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The messaging controller: it holds the SDK's controllers and repositories, and runs its
 * commands. Java callers read its fields directly.
 */
public class Messaging {

    private static final String TAG = "Messaging";

    public AccountsController mAccountsController;
    public ConnectionsController mConnectionController;
    public final EventsProxy mEventsProxy = new EventsProxy();

    /**
     * Set last in init, so true means the controllers, the handlers and the offline manager all
     * exist.
     */
    private volatile boolean mInitialized;
    private volatile String mActiveBrandId;
    private volatile ConversationViewParams mConversationViewParams;
    /** The consumer each open socket was opened for. */
    private final Map<String, String> mSocketConsumers = new ConcurrentHashMap<>();

    /**
     * The start: the infra layer gets the application Context, and the controllers are made.
     */
    public synchronized void init(Context context) {
        // Infra comes first, since getApplicationContext, used by initOffline to register its
        // receiver, reads the Context kept here.
        Infra.instance.init(context);
        mAccountsController = new AccountsController();
        mConnectionController = new ConnectionsController(mEventsProxy);
        SocketManager.getInstance().registerHandler(new ExConversationChangeNotificationResponseHandler(this));
        SocketManager.getInstance().registerHandler(MessagingEventNotification.getResponseHandler(this));
        // Made before initOffline, which hands it to the OfflineMessagingManager; in the other
        // order that manager would get null.
        welcomeMessageManager = WelcomeMessageManager.newInstance(this);
        initOffline();
        mInitialized = true;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public String getActiveBrandId() {
        return mActiveBrandId;
    }

    public ConversationViewParams getConversationViewParams() {
        return mConversationViewParams;
    }

    /**
     * The host app's listener of the SDK's events.
     */
    public void setCallback(EvdeDexCallback callback) {
        mEventsProxy.setCallback(callback);
    }

    /**
     * The consumer id this device signed in as for the brand (the target id is the brand id).
     */
    public String getOriginatorId(String targetId) {
        return amsUsers.getConsumerId(targetId);
    }

    /**
     * Connects the brand: LPTag, sign-in, the socket, step-up, the conversations subscription and
     * the pending proactive messages, in that order; the first failing step ends the chain and
     * the host app hears of it.
     */
    public void connect(String brandId, LPAuthenticationParams authParams, ConversationViewParams conversationViewParams) {
        // The offline paths work on the active brand only: the broadcast receiver and
        // resendMessage read it.
        mActiveBrandId = brandId;
        mConversationViewParams = conversationViewParams;
        ForegroundService.getInstance().register(brandId);
        // The socket opens only after LPTag and sign-in both succeeded; a failing task ends the
        // chain before it.
        authenticate(brandId, authParams, () -> openSocket(brandId));
    }

    /**
     * Signs the brand's consumer in (LPTag and sign-in) without opening the socket, for API calls
     * that need only the HTTP services.
     */
    public void connectForApiUsage(String brandId, LPAuthenticationParams authParams,
                                   ConversationViewParams conversationViewParams, boolean resetReconnectionAttempts) {
        authenticate(brandId, authParams, null);
    }

    private void authenticate(String brandId, LPAuthenticationParams authParams, Runnable next) {
        // The account and connection exist before the tasks run, since the tasks are given the
        // controller and the brand id.
        mAccountsController.addAccount(brandId, authParams);
        mConnectionController.addConnection(brandId);
        mAccountsController.setAuthenticating(brandId);
        // LPTag runs before IdpTask; each task starts only from the success callback of the one
        // before.
        runAccountTasks(brandId, Arrays.asList(new LPTagTask(mAccountsController, brandId), new IdpTask(this, brandId)).iterator(), () -> {
            // A null error marks the sign-in as succeeded.
            mAccountsController.onAuthenticationCompleted(brandId, null);
            if (next != null) {
                next.run();
            }
        });
    }

    /**
     * Runs the tasks one at a time, each started from the previous one's success; onDone runs once
     * all succeeded, and at once for an empty iterator. An error ends the chain, skipping the
     * tasks left and onDone. The callbacks share the iterator, so it is not to be reused.
     */
    private void runAccountTasks(String brandId, Iterator<? extends BaseAmsAccountConnectionTask> tasks, Runnable onDone) {
        if (!tasks.hasNext()) {
            onDone.run();
            return;
        }
        BaseAmsAccountConnectionTask task = tasks.next();
        task.setCallback(new BaseAmsAccountConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                runAccountTasks(brandId, tasks, onDone);
            }

            @Override
            public void onTaskError(TaskType type, LpError lpError, Exception exception) {
                LPLog.w(TAG, task.getName() + " failed: " + type + " " + lpError + " " + exception);
                // A task that gives no exception still ends sign-in as failed, with an exception
                // naming its type.
                mAccountsController.onAuthenticationCompleted(brandId, exception != null ? exception : new Exception(type + " failed"));
                // The host app gets only the exception's message, or null without one.
                mEventsProxy.onTaskError(type, lpError, exception == null ? null : exception.getMessage());
            }

            @Override
            public void onTaskError(TaskType type, LpError lpError, FailureReason reason, Exception exception) {
                // The failure reason is not passed on; this variant is reported like the other.
                onTaskError(type, lpError, exception);
            }

            @Override
            public void setSecondaryTask(boolean secondaryTask) {
            }
        });
        task.execute();
    }

    private void openSocket(String brandId) {
        String socketUrl = mAccountsController.getConnectionUrl(brandId);
        String consumerId = getOriginatorId(brandId);
        SocketManager socketManager = SocketManager.getInstance();
        // An open socket is reused only when it was opened for the consumer signed in now.
        if (socketManager.getState(socketUrl) == SocketState.OPEN) {
            // Same consumer: no reconnect, and the chain goes on at once.
            if (consumerId.equals(mSocketConsumers.get(socketUrl))) {
                onSocketOpen(brandId, socketUrl);
                return;
            }
            // The open socket belongs to the consumer signed in before: it is closed first, then
            // opened for the one signed in now.
            socketManager.addStateListener(socketUrl, new SocketStateListener() {
                @Override
                public void onStateChanged(SocketState state, Throwable error) {
                    if (state == SocketState.CLOSED) {
                        // The listener removes itself before reopening, so the nested openSocket
                        // neither fires it again nor stacks listeners.
                        socketManager.removeStateListener(socketUrl, this);
                        openSocket(brandId);
                    }
                }
            });
            // The listener is in place before the disconnect, so a CLOSED state reached at once is
            // not missed.
            socketManager.disconnect(socketUrl);
            return;
        }
        // Added before connect for the same reason; it stays until OPEN, or until a CLOSED that
        // carries an error.
        socketManager.addStateListener(socketUrl, new SocketStateListener() {
            @Override
            public void onStateChanged(SocketState state, Throwable error) {
                if (state == SocketState.OPEN) {
                    socketManager.removeStateListener(socketUrl, this);
                    onSocketOpen(brandId, socketUrl);
                } else if (state == SocketState.CLOSED && error != null) {
                    socketManager.removeStateListener(socketUrl, this);
                    mEventsProxy.onTaskError(TaskType.OPEN_SOCKET, LpError.UNKNOWN, error.getMessage());
                }
            }
        });
        // Recorded before connect, so a later openSocket for another consumer sees whose socket
        // this is.
        mSocketConsumers.put(socketUrl, consumerId);
        socketManager.connect(socketUrl,
                Collections.singletonMap("Authorization", "Bearer " + mAccountsController.getAccount(brandId).getToken()));
    }

    /**
     * After the socket opened: step-up, then the conversations subscription and the pending
     * proactive messages; connected is reported only after all of those, and the offline messages
     * go last.
     */
    private void onSocketOpen(String brandId, String socketUrl) {
        UpdateConversationFieldTask stepUp = new UpdateConversationFieldTask(this);
        stepUp.init(brandId, new BaseAmsSocketConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                // Set before the subscription is sent, so its first notification already finds the
                // flag set.
                mConnectionController.setFirstNotificationAfterSubscribe(brandId, true);
                SocketManager.getInstance().send(new SubscribeExConversationsRequest(mConnectionController, 0, brandId, socketUrl, getOriginatorId(brandId)));
                runAccountTasks(brandId, Collections.singletonList(new GetPendingPRMSGTask(brandId, mAccountsController)).iterator(),
                        () -> {
                            mEventsProxy.onConnected(brandId);
                            sendOfflineMessages(brandId);
                        });
            }

            @Override
            public void onTaskError(SocketTaskType type, Throwable exception) {
                // A step-up failure ends the chain: no subscription and no connected event.
                mEventsProxy.onSocketTaskError(type, exception == null ? null : exception.getMessage());
            }
        });
        stepUp.execute();
    }

    /**
     * The host app's application Context, as given to the infra layer at start.
     */
    public Context getApplicationContext() {
        return Infra.instance.getApplicationContext();
    }

    public void sendMessage(String brandId, String conversationId, String message) {
        // The message goes to the brand's open conversation; callers pass the brand id here.
        sendMessage(brandId, brandId, message, null, null);
    }

    public final AmsMessages amsMessages = new AmsMessages();
    public final AmsFiles amsFiles = new AmsFiles();
    public final AmsDialogs amsDialogs = new AmsDialogs(new DialogsCacheProvider());
    public final AmsUsers amsUsers = new AmsUsers();
    public final AmsConversations amsConversations = new AmsConversations(this);
    private final MessagingEventSubscriptionManager mMessagingEventSubscriptionManager =
            new MessagingEventSubscriptionManager();

    public MessagingEventSubscriptionManager getMessagingEventSubscriptionManager() {
        return mMessagingEventSubscriptionManager;
    }

    private static final String KEY_CLEAR_HISTORY_FLAG = "KEY_CLEAR_HISTORY_FLAG";

    /**
     * Keeps the brand's welcome message and answers its update requests; made at start.
     */
    public volatile WelcomeMessageManager welcomeMessageManager;

    /**
     * True when the consumer cleared the brand's history.
     */
    public boolean getClearHistoryFlag(String brandId) {
        // Stored as a string; anything but "true" (any case) reads false, and with no value stored
        // the default "false" gives false.
        return Boolean.parseBoolean(PreferenceManager.getInstance()
                .getStringValue(KEY_CLEAR_HISTORY_FLAG, brandId, "false"));
    }

    /**
     * Closes the dialog at the messaging service (a DialogChange to CLOSE); the callback gets the
     * reply's code.
     */
    public void closeDialog(String brandId, String dialogId, @Nullable ICallback<Integer, Exception> callback) {
        // Falls back to the dialog id as the conversation id when the dialogs table has no row or
        // a null conversation_id for it.
        String conversationId = dialogId;
        Cursor cursor = new DatabaseTable("dialogs").query(new String[]{"conversation_id"},
                "dialog_id=?", new String[]{dialogId}, null, null, null);
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                conversationId = cursor.getString(0);
            }
        } finally {
            // Closed in finally, so an exception while reading does not leave the cursor open.
            cursor.close();
        }
        SocketManager.getInstance().send(new CloseCobrowseDialogRequest(
                mAccountsController.getConnectionUrl(brandId), dialogId, conversationId, new JSONObject(), callback));
    }

    /**
     * Ids the stored row and the new-conversation request carry before the server has given the
     * conversation one.
     */
    private static final String TEMP_CONVERSATION = "TEMP_CONVERSATION";
    private static final String TEMP_DIALOG = "TEMP_DIALOG";

    /**
     * Sends a text of the consumer to the brand's open conversation, or, when the brand has none, to
     * the new conversation it asks for first. The message row is stored (PENDING) before it goes;
     * the server's acknowledgement marks it SENT with its sequence, and the callback succeeds. A
     * message the server does not take is marked ERROR and the callback fails.
     *
     * @param info the message's metadata, or null
     */
    public void sendMessage(String targetId, String brandId, String message,
                            @Nullable DeliveryStatusUpdateInfo info,
                            @Nullable CommandCallback callback) {
        // Checked first: offline, the message is kept and reported as taken rather than failed.
        if (keepMessageIfOffline(brandId, message, callback)) {
            return;
        }
        String socketUrl = mAccountsController.getConnectionUrl(brandId);
        // Without an open socket the message cannot go now.
        if (socketUrl == null || SocketManager.getInstance().getState(socketUrl) != SocketState.OPEN) {
            // No row was stored yet, so a null event id leaves the database as it is.
            notifySendFailure(null, callback, new IllegalStateException("Not connected to brand " + brandId));
            return;
        }
        // The event id ties the stored row, the request and its timeout entry together.
        final String eventId = UUID.randomUUID().toString();
        Conversation conversation = amsConversations.getActiveConversation(targetId).executeSynchronously();
        if (conversation != null && conversation.getState() == ConversationState.OPEN) {
            String conversationId = conversation.getConversationServerId();
            // Stored before sending, so the row exists when the reply marks it.
            storeConsumerMessage(targetId, conversationId, eventId, message);
            sendStoredMessage(new SendMessageRequest(
                    this, eventId, targetId, brandId, conversationId, message).setInfo(info), eventId, callback);
            return;
        }
        // No open conversation: ask for one, and send in it once the server opened it.
        storeConsumerMessage(targetId, TEMP_CONVERSATION, eventId, message);
        NewConversationRequest request =
                new NewConversationRequest(this, targetId, brandId, TEMP_CONVERSATION, TEMP_DIALOG);
        request.addCallback(new ResponseCallback<NewConversationRequest.Response>() {
            @Override
            public void onSuccess(NewConversationRequest.Response response) {
                // A null reply, a code above 201 or no conversation id all count as no
                // conversation opened; 200 and 201 pass.
                if (response == null || response.code > 201 || response.conversationId == null) {
                    onError();
                    return;
                }
                // The same event id is reused, so the row stored under TEMP_CONVERSATION is the
                // one the reply marks.
                sendStoredMessage(new SendMessageRequest(
                        Messaging.this, eventId, targetId, brandId, response.conversationId, message).setInfo(info), eventId, callback);
            }

            @Override
            public void onError() {
                notifySendFailure(eventId, callback, new IllegalStateException("The server opened no conversation for brand " + brandId));
            }
        });
        SocketManager.getInstance().send(request);
    }

    /**
     * Sends the stored message with that event id again, in that dialog, under the same event id.
     *
     * @param updateUI whether the UI hears that the message is pending again
     */
    public void resendMessage(String eventId, String dialogId, MessagingChatMessage.MessageType messageType, boolean updateUI) {
        // A fileRowId of -1 marks a text message.
        resendMessage(eventId, dialogId, -1, messageType, updateUI);
    }

    /**
     * Sends the stored file message with that event id again: the file of that row, its caption
     * the message's text (a fileRowId of -1: a text message).
     */
    public void resendMessage(final String eventId, final String dialogId, final long fileRowId,
                              final MessagingChatMessage.MessageType messageType, final boolean updateUI) {
        // Read on the caller's thread: the brand active when the resend was asked for is used,
        // even if another connects meanwhile.
        final String brandId = mActiveBrandId;
        // The reads below block, so they run on the database executor rather than on the caller's
        // thread.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                MessagingChatMessage message = amsMessages.getMessageByEventId(eventId).executeSynchronously();
                if (message == null) {
                    LPLog.w(TAG, "resendMessage: no message " + eventId);
                    return;
                }
                LPLog.d(TAG, "Resending " + messageType + " message " + eventId + " in dialog " + dialogId);
                // Marked PENDING before the request goes, so a failure afterwards moves it to
                // ERROR.
                amsMessages.updateMessageState(eventId, MessagingChatMessage.MessageState.PENDING);
                if (updateUI) {
                    Bundle data = new Bundle();
                    data.putString(AmsMessages.KEY_TARGET_ID, brandId);
                    data.putString(AmsMessages.KEY_CONVERSATION_ID, message.getConversationId());
                    LocalBroadcast.sendBroadcast(AmsMessages.BROADCAST_UPDATE_MESSAGES, data);
                }
                SendMessageRequest request;
                // Any negative row id, not only -1, resends as text.
                if (fileRowId < 0) {
                    request = new SendMessageRequest(
                            Messaging.this, eventId, brandId, brandId, dialogId, message.getMessage());
                } else {
                    final FileMessage file = amsFiles.getFileByFileRowIdOnDbThread(fileRowId);
                    if (file == null) {
                        LPLog.w(TAG, "resendMessage: no file " + fileRowId);
                        // With no file row nothing is sent, and the row stays PENDING.
                        return;
                    }
                    final String caption = message.getMessage();
                    request = new SendMessageRequest(Messaging.this, eventId, brandId, brandId, dialogId) {
                        {
                            // The file's hosted path and type, with the message text as caption,
                            // take the place of a text body; the content type marks it
                            // hosted_file.
                            mMessage = new FilePublishMessage(file.getSwiftPath(), file.getFileType(), caption, file.getPreview());
                        }
                    }.setContentType(ContentType.hosted_file);
                }
                // Acknowledged, a resent offline message leaves the pending set.
                sendStoredMessage(request, eventId, new CommandCallback() {
                    @Override
                    public void onSuccess() {
                        // Only success clears the pending offline entry; a failure leaves it, and
                        // sendStoredMessage marks the row ERROR.
                        offlineManager.removePendingOfflineMessage(brandId, eventId);
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                    }
                });
            }
        });
    }

    private void storeConsumerMessage(String targetId, String conversationId, String eventId, String text) {
        MessagingChatMessage message = new MessagingChatMessage(
                getOriginatorId(targetId), text, System.currentTimeMillis(), conversationId, eventId,
                MessagingChatMessage.MessageType.CONSUMER,
                MessagingChatMessage.MessageState.PENDING, -1,
                ContentType.text_plain.name(), EncryptionVersion.NONE);
        // The dialog id is the conversation id; before the server opened one both are
        // TEMP_CONVERSATION.
        message.setDialogId(conversationId);
        amsMessages.addMessage(message).execute();
    }

    /**
     * Sends the request of a stored message; until its reply it waits in the timeout queue.
     */
    private void sendStoredMessage(SendMessageRequest request, final String eventId,
                                   final CommandCallback callback) {
        // Set by either reply path; read after the queue put below.
        final AtomicBoolean answered = new AtomicBoolean();
        request.addCallback(new ResponseCallback<PublishEvent.Response>() {
            @Override
            public void onSuccess(PublishEvent.Response response) {
                answered.set(true);
                if (response == null || response.code > 201) {
                    onError();
                } else if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError() {
                answered.set(true);
                notifySendFailure(eventId, callback, new IllegalStateException("Message " + eventId + " was not sent"));
            }
        });
        SocketManager.getInstance().send(request);
        // Queued after the send; if the reply came during send, answered is already set and the
        // entry is dropped at once, so it never times out.
        amsMessages.mMessageTimeoutQueue.put((int) request.getRequestId(), eventId);
        if (answered.get()) {
            amsMessages.mMessageTimeoutQueue.remove((int) request.getRequestId());
        }
    }

    /**
     * Logs, marks the row ERROR when there is one (a null event id means no row yet), and tells
     * the callback.
     */
    private void notifySendFailure(String eventId, CommandCallback callback, Exception exception) {
        LPLog.w(TAG, exception.getMessage());
        if (eventId != null) {
            amsMessages.updateMessageState(eventId, MessagingChatMessage.MessageState.ERROR);
        }
        if (callback != null) {
            callback.onFailure(exception);
        }
    }

    /**
     * Keeps the messages the consumer sends while not connected, and sends them when connected
     * again (created in init).
     */
    public OfflineMessagingManager offlineManager;
    private OfflineMessagesRepositoryImpl mOfflineMessagesRepository;

    /**
     * Row ids of the messages whose file is being uploaded, kept by the file-sharing flow; their
     * offline rows wait until the upload ends.
     */
    public final Set<Long> mInProgressUploadMessageRowIds = ConcurrentHashMap.newKeySet();

    /**
     * Comma-joined in the set's iteration order; e.g. rows 3 and 7 give "3,7" or "7,3".
     */
    public String getInProgressUploadMessageRowIdsString() {
        return TextUtils.join(",", mInProgressUploadMessageRowIds);
    }

    private void initOffline() {
        mOfflineMessagesRepository = new OfflineMessagesRepositoryImpl(PreferenceManager.getInstance(),
                new FileMessageProviderImpl(this),
                new FileUploadProgressProviderImpl(this),
                new OfflineMessagesRepositoryImpl.OfflineMessagesListener() {
                    @Override
                    public void onUpdateMessages(long firstTimestamp, long lastTimestamp) {
                        Bundle data = new Bundle();
                        // The brand active when the callback runs, not when the rows were written.
                        data.putString(AmsMessages.KEY_TARGET_ID, mActiveBrandId);
                        data.putLong("firstTimestamp", firstTimestamp);
                        data.putLong("lastTimestamp", lastTimestamp);
                        LocalBroadcast.sendBroadcast(AmsMessages.BROADCAST_UPDATE_MESSAGES, data);
                    }

                    @Override
                    public void removeMessageByEventId(String eventId) {
                        Bundle data = new Bundle();
                        data.putString(AmsMessages.KEY_TARGET_ID, mActiveBrandId);
                        // No conversation or time span is given for a removed message.
                        LocalBroadcast.sendBroadcast(AmsMessages.BROADCAST_UPDATE_MESSAGES, data);
                    }
                });
        offlineManager = new OfflineMessagingManager(new OfflineMessagesControllerImpl(this),
                new OfflineConversationRepositoryImpl(new ConversationsCacheProvider()),
                new OfflineDialogRepositoryImpl(new DialogsCacheProvider()),
                mOfflineMessagesRepository, welcomeMessageManager);
        // A conversation change handled (a new conversation opened, most of all) may give the
        // offline messages the dialog they wait for.
        IntentFilter filter = new IntentFilter(AmsMessages.BROADCAST_EX_CONVERSATION_HANDLED);
        filter.addAction(AmsConversations.BROADCAST_UPDATE_CONVERSATION);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the active brand is tried; another brand's offline messages wait for its
                // own connect.
                String brandId = mActiveBrandId;
                String socketUrl = brandId == null ? null : mAccountsController.getConnectionUrl(brandId);
                // Offline messages go only over an open socket; otherwise they wait for the next
                // connect or conversation change.
                if (socketUrl != null && SocketManager.getInstance().getState(socketUrl) == SocketState.OPEN) {
                    sendOfflineMessages(brandId);
                }
            }
        };
        // From Android 13 (TIRAMISU) a runtime receiver can be marked not exported, so only this
        // app's broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getApplicationContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getApplicationContext().registerReceiver(receiver, filter);
        }
    }

    /**
     * The offline branch of sending: with offline messaging on and the brand's socket not open,
     * the message is kept as an OFFLINE row under the offline conversation and dialog (after the
     * offline welcome message, when those are on and it is not there yet), and the callback hears
     * it was taken. Returns false when the message is to be sent as usual.
     */
    public boolean keepMessageIfOffline(final String brandId, final String message, final CommandCallback callback) {
        // A null connection url counts as not connected.
        String socketUrl = mAccountsController.getConnectionUrl(brandId);
        if (!offlineManager.isOfflineModeEnabled()
                || (socketUrl != null && SocketManager.getInstance().getState(socketUrl) == SocketState.OPEN)) {
            return false;
        }
        // Returns true before the row is written: the row and the callback come later, on the
        // database executor.
        DataBaseExecutor.execute(() -> {
            Dialog dialog = offlineManager.getOrCreateOfflineDialog().executeSynchronously();
            if (offlineManager.isOfflineWelcomeMessageEnabled()
                    && !mOfflineMessagesRepository.isOfflineWelcomeMessageExists(dialog.getDialogId())) {
                MessagingChatMessage welcome = new MessagingChatMessage(
                        null, welcomeMessageManager.getWelcomeMessage(brandId).getWelcomeMessage(), 9223372036854775805L,
                        dialog.getConversationId(), "KEY_WELCOME_DIALOG_ID-wm", MessagingChatMessage.MessageType.BRAND,
                        MessagingChatMessage.MessageState.RECEIVED, -4, null, EncryptionVersion.NONE);
                welcome.setDialogId(dialog.getDialogId());
                amsMessages.addMessage(welcome).executeSynchronously();
            }
            // A fresh event id each time, so the same text sent twice makes two rows.
            MessagingChatMessage chatMessage = new MessagingChatMessage(
                    getOriginatorId(brandId), message, System.currentTimeMillis(), dialog.getConversationId(),
                    UUID.randomUUID().toString(), MessagingChatMessage.MessageType.CONSUMER,
                    MessagingChatMessage.MessageState.OFFLINE, -1, null, EncryptionVersion.NONE);
            chatMessage.setDialogId(dialog.getDialogId());
            // Written synchronously after the welcome row, so the welcome row is stored first.
            amsMessages.addMessage(chatMessage).executeSynchronously();
            LPLog.d(TAG, "Kept offline message " + chatMessage.getEventId() + " under " + dialog.getDialogId());
            if (callback != null) {
                callback.onSuccess();
            }
        });
        return true;
    }

    /**
     * Connected again, with offline messages kept: the brand's open dialog is subscribed with the
     * offline callback, which moves them into it and sends them; without an open dialog a new
     * conversation is asked for, and its dialog is subscribed the same way once it opens.
     */
    private void sendOfflineMessages(final String brandId) {
        DataBaseExecutor.execute(() -> {
            // Nothing to do with offline mode off or no offline messages kept.
            if (!offlineManager.isOfflineModeEnabled() || !offlineManager.areOfflineMessagesExist()) {
                return;
            }
            Dialog dialog = amsDialogs.getActiveDialog();
            // A missing or closed active dialog, or one of another brand, cannot take them; a new
            // conversation is asked for instead.
            if (dialog == null || dialog.isClosed() || !brandId.equals(dialog.getBrandId())) {
                offlineManager.createNewConversationIfNeeded();
                return;
            }
            SubscribeMessagingEventsRequest request = new SubscribeMessagingEventsRequest(
                    mAccountsController.getConnectionUrl(brandId), dialog.getConversationId(), dialog.getDialogId(),
                    Math.max(0, dialog.getLastServerSequence()));
            request.addCallback(new OfflineModeSubscriptionRequestCallback(request, this, dialog.getDialogId()));
            SocketManager.getInstance().send(request);
        });
    }

}
