package com.evdedex.messaging;

import android.content.Context;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ForegroundService;
import com.evdedex.infra.Infra;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.network.socket.SocketState;
import com.evdedex.infra.network.socket.SocketStateListener;
import com.evdedex.infra.model.types.FailureReason;
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionCallback;
import com.evdedex.messaging.commands.tasks.BaseAmsAccountConnectionTask;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.commands.tasks.GetPendingPRMSGTask;
import com.evdedex.messaging.commands.tasks.IdpTask;
import com.evdedex.messaging.commands.tasks.LPTagTask;
import com.evdedex.messaging.commands.tasks.UpdateConversationFieldTask;
import com.evdedex.messaging.controller.AccountsController;
import com.evdedex.messaging.controller.ConnectionsController;
import com.evdedex.messaging.network.socket.requests.SubscribeExConversationsRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * The messaging controller: it holds the SDK's controllers and repositories, and runs its
 * commands. Java callers read its fields directly.
 */
public class Messaging {

    private static final String TAG = "Messaging";

    public AccountsController mAccountsController;
    public ConnectionsController mConnectionController;
    public final EventsProxy mEventsProxy = new EventsProxy();

    private volatile boolean mInitialized;
    private volatile String mActiveBrandId;
    private volatile ConversationViewParams mConversationViewParams;

    /**
     * The start: the infra layer gets the application Context, and the controllers are made.
     */
    public synchronized void init(Context context) {
        Infra.instance.init(context);
        mAccountsController = new AccountsController();
        mConnectionController = new ConnectionsController(mEventsProxy);
        SocketManager.getInstance().registerHandler(new com.evdedex.messaging.network.socket.ExConversationChangeNotificationResponseHandler(this));
        SocketManager.getInstance().registerHandler(com.evdedex.api.response.events.MessagingEventNotification.getResponseHandler(this));
        welcomeMessageManager = com.evdedex.messaging.wm.WelcomeMessageManager.newInstance(this);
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
        mActiveBrandId = brandId;
        mConversationViewParams = conversationViewParams;
        ForegroundService.getInstance().register(brandId);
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
        mAccountsController.addAccount(brandId, authParams);
        mConnectionController.addConnection(brandId);
        mAccountsController.setAuthenticating(brandId);
        runAccountTasks(brandId, Arrays.asList(new LPTagTask(mAccountsController, brandId), new IdpTask(this, brandId)).iterator(), () -> {
            mAccountsController.onAuthenticationCompleted(brandId, null);
            if (next != null) {
                next.run();
            }
        });
    }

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
                mAccountsController.onAuthenticationCompleted(brandId, exception != null ? exception : new Exception(type + " failed"));
                mEventsProxy.onTaskError(type, lpError, exception == null ? null : exception.getMessage());
            }

            @Override
            public void onTaskError(TaskType type, LpError lpError, FailureReason reason, Exception exception) {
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
        if (SocketManager.getInstance().getState(socketUrl) == SocketState.OPEN) {
            onSocketOpen(brandId, socketUrl);
            return;
        }
        SocketManager.getInstance().addStateListener(socketUrl, new SocketStateListener() {
            @Override
            public void onStateChanged(SocketState state, Throwable error) {
                if (state == SocketState.OPEN) {
                    SocketManager.getInstance().removeStateListener(socketUrl, this);
                    onSocketOpen(brandId, socketUrl);
                } else if (state == SocketState.CLOSED && error != null) {
                    SocketManager.getInstance().removeStateListener(socketUrl, this);
                    mEventsProxy.onTaskError(TaskType.OPEN_SOCKET, LpError.UNKNOWN, error.getMessage());
                }
            }
        });
        SocketManager.getInstance().connect(socketUrl,
                Collections.singletonMap("Authorization", "Bearer " + mAccountsController.getAccount(brandId).getToken()));
    }

    private void onSocketOpen(String brandId, String socketUrl) {
        UpdateConversationFieldTask stepUp = new UpdateConversationFieldTask(this);
        stepUp.init(brandId, new BaseAmsSocketConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                mConnectionController.setFirstNotificationAfterSubscribe(brandId, true);
                SocketManager.getInstance().send(new SubscribeExConversationsRequest(mConnectionController, 0, brandId, socketUrl, getOriginatorId(brandId)));
                runAccountTasks(brandId, Collections.singletonList(new GetPendingPRMSGTask(brandId, mAccountsController)).iterator(),
                        () -> mEventsProxy.onConnected(brandId));
            }

            @Override
            public void onTaskError(SocketTaskType type, Throwable exception) {
                mEventsProxy.onSocketTaskError(type, exception == null ? null : exception.getMessage());
            }
        });
        stepUp.execute();
    }

    // infra members

    /**
     * The host app's application Context, as given to the infra layer at start.
     */
    public Context getApplicationContext() {
        return Infra.instance.getApplicationContext();
    }

    // api members

    public void sendMessage(String brandId, String conversationId, String message) {
        // sends through SendMessageRequest: written with the send-message job
    }

    // database and repository members

    public final com.evdedex.messaging.model.AmsMessages amsMessages = new com.evdedex.messaging.model.AmsMessages();
    public final com.evdedex.messaging.model.AmsFiles amsFiles = new com.evdedex.messaging.model.AmsFiles();
    public final com.evdedex.messaging.model.AmsDialogs amsDialogs =
            new com.evdedex.messaging.model.AmsDialogs(new com.evdedex.messaging.cache.DialogsCacheProvider());
    public final com.evdedex.messaging.model.AmsUsers amsUsers = new com.evdedex.messaging.model.AmsUsers();
    public final com.evdedex.messaging.model.AmsConversations amsConversations = new com.evdedex.messaging.model.AmsConversations(this);
    private final com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager mMessagingEventSubscriptionManager =
            new com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager();

    public com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager getMessagingEventSubscriptionManager() {
        return mMessagingEventSubscriptionManager;
    }

    // send members

    private static final String KEY_CLEAR_HISTORY_FLAG = "KEY_CLEAR_HISTORY_FLAG";

    /**
     * Keeps the brand's welcome message and answers its update requests; made at start.
     */
    public volatile com.evdedex.messaging.wm.WelcomeMessageManager welcomeMessageManager;

    /**
     * True when the consumer cleared the brand's history.
     */
    public boolean getClearHistoryFlag(String brandId) {
        return Boolean.parseBoolean(com.evdedex.infra.managers.PreferenceManager.getInstance()
                .getStringValue(KEY_CLEAR_HISTORY_FLAG, brandId, "false"));
    }

    /**
     * Closes the dialog at the messaging service (a DialogChange to CLOSE); the callback gets the
     * reply's code.
     */
    public void closeDialog(String brandId, String dialogId, @androidx.annotation.Nullable com.evdedex.infra.ICallback<Integer, Exception> callback) {
        String conversationId = dialogId;
        android.database.Cursor cursor = new com.evdedex.infra.database.DatabaseTable("dialogs").query(new String[]{"conversation_id"},
                "dialog_id=?", new String[]{dialogId}, null, null, null);
        try {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                conversationId = cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        SocketManager.getInstance().send(new com.evdedex.messaging.network.socket.requests.CloseCobrowseDialogRequest(
                mAccountsController.getConnectionUrl(brandId), dialogId, conversationId, new org.json.JSONObject(), callback));
    }

    // network members

    // offline members

    /**
     * Row ids of the messages whose file is being uploaded, kept by the file-sharing flow; their
     * offline rows wait until the upload ends.
     */
    public final java.util.Set<Long> mInProgressUploadMessageRowIds = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public String getInProgressUploadMessageRowIdsString() {
        return android.text.TextUtils.join(",", mInProgressUploadMessageRowIds);
    }

}
