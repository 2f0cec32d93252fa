/*
 * Turns each conversation-change notification for a subscription into sorted ConversationData
 * records and brings the local store in line with them. parse reads the notification, records
 * per-subscription timing flags, counts open and closed states and saves dialogs; handle then
 * decides whether older conversations must also be fetched over INCA before fetchHistoryMessages
 * runs. On the first notification for a brand all lists go to FetchConversationManager at once;
 * later ones update each conversation in turn and start one message query per conversation.
 * mNumOfUpdatedConversations and queryMessageRequestCounter count that work down, and when both
 * reach zero the connection is marked updated.
 */
package com.evdedex.messaging.network.socket;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.evdedex.api.response.events.ExConversationChangeNotification;
import com.evdedex.api.response.model.Change;
import com.evdedex.api.response.model.CobrowseDialog;
import com.evdedex.api.response.model.ConversationINCADetails;
import com.evdedex.api.response.model.ConversationUMSDetails;
import com.evdedex.api.response.model.Dialog;
import com.evdedex.api.response.model.MultiDialog;
import com.evdedex.api.response.model.Result;
import com.evdedex.api.response.model.UserProfile;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.database.DataBaseCommand;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.infra.network.socket.BaseResponseHandler;
import com.evdedex.infra.network.socket.BaseSocketRequest;
import com.evdedex.infra.utils.DateUtils;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.utils.ThreadPoolExecutor;
import com.evdedex.messaging.Messaging;
import com.evdedex.messaging.MessagingFactory;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.commands.BasicQueryMessagesCommand;
import com.evdedex.messaging.commands.QueryMessagesUMSCommand;
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback;
import com.evdedex.messaging.commands.tasks.FetchConversationManager;
import com.evdedex.messaging.model.Conversation;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.ConversationUtils;
import com.evdedex.messaging.network.http.IncaGetConversationsListRequest;
import com.evdedex.messaging.network.http.QueryMessagesINCACommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles conversationChangeNotification.
 * It parses the socket response and create substantial objects accordingly.
 * The class also trigger QueryMessageRequest to get the conversation history.
 */
public class ExConversationChangeNotificationResponseHandler extends BaseResponseHandler<List<ConversationData>, BaseSocketRequest> {


    /**
     * Log tag taken from the simple class name, so it follows a rename of the class.
     */
    private static final String TAG = ExConversationChangeNotificationResponseHandler.class.getSimpleName();

    /**
     * Holds reference to {@link Messaging}
     */
    protected final Messaging mController;

    /**
     * Holds a utility object for handling conversations
     */
    protected ConversationUtils mConversationUtils;


    /**
     * Counted in parse for UPSERT changes, with LOCKED counted as closed; here they are only read
     * by the closing-conversation log line.
     */
    private int mNumOpenConversations = 0;
    /**
     * Incremented for CLOSE and for LOCKED states, which parse stores as CLOSE.
     */
    private int mNumCloseConversations = 0;
    /**
     * Counter for number of updated conversation
     */
    private int mNumOfUpdatedConversations = 0;
    /**
     * Set in parse when the connection controller has no last update time for the subscription;
     * selects the one-shot FetchConversationManager path in fetchHistoryMessages.
     */
    private boolean isFirstNotificationForBrand;
    /**
     * Read from the connection controller and then cleared there, so only one notification per
     * subscribe sees true; with old data in the DB it triggers the INCA history request in handle.
     */
    private boolean isFirstNotificationAfterSubscribe;
    /**
     * Brand resolved from the subscription id in parse; handle and fetchHistoryMessages stop early
     * while it is null or has no connection.
     */
    private String mBrandID;
    /**
     * Kept so saveLastUpdateTime can stamp the same subscription once handling finishes.
     */
    private String mSubscriptionId;
    /**
     * Number of message queries still in flight; the handled state is only reported when it is
     * back at zero.
     */
    private int queryMessageRequestCounter = 0;
    /**
     * The brand's previous last update time, read before parse overwrites it, and used by handle
     * when no closed conversation is stored.
     */
    private long mLastUpdateTime = 0;

    /**
     * The controller must be non-null, because init builds the ConversationUtils from it straight
     * away.
     */
    public ExConversationChangeNotificationResponseHandler(@NonNull final Messaging controller) {
        mController = controller;
        init();
    }

    /**
     * Notification type this handler answers to; it has to match the type string in the socket
     * message for the notification to reach parse.
     */
    public String getAPIResponseType() {
        return "cqm.ExConversationChangeNotification";
    }


    /**
     * Kept apart from the constructor and protected, so a subclass can supply its own
     * ConversationUtils.
     */
    protected void init() {
        mConversationUtils = new ConversationUtils(mController);
    }

    /**
     * Parse json response to business object
     *
     * @param jsonObject given json response to parse.
     * @return parsed business object, built from given json response.
     * @throws org.json.JSONException
     */
    @Override
    protected List<ConversationData> parse(JSONObject jsonObject) throws JSONException {
        // A body that cannot be read is logged and leaves responseBody null, so parse returns an
        // empty list instead of throwing.
        ExConversationChangeNotification responseBody = null;
        try {
            responseBody = new ExConversationChangeNotification(jsonObject);
        } catch (JSONException e) {
            LPMobileLog.d(TAG, e.getMessage());
        }

        ArrayList<ConversationData> conversations = new ArrayList<>();

        if (responseBody != null) {
            mSubscriptionId = responseBody.body.subscriptionId;
            // The flag is read before setLastUpdateTime below: the first notification of the
            // subscription is the one that finds no last update time yet.
            isFirstNotificationForBrand = !mController.mConnectionController.isLastUpdateTimeExists(mSubscriptionId);
            // The brand is looked up before its last update time is read, since the time is kept
            // per brand while the write below uses the subscription id.
            mBrandID = mController.mConnectionController.getBrandIDForSubscription(responseBody.body.subscriptionId);
            mLastUpdateTime = mController.mConnectionController.getLastUpdateTime(mBrandID);
            // Stamped with the current time at once, so a second notification for this
            // subscription is no longer treated as the first.
            mController.mConnectionController.setLastUpdateTime(responseBody.body.subscriptionId, System.currentTimeMillis());
            isFirstNotificationAfterSubscribe = mController.mConnectionController.isFirstNotificationAfterSubscribe(mBrandID);
            // Cleared right after reading, which makes the first-after-subscribe flag hold for one
            // notification only.
            mController.mConnectionController.setFirstNotificationAfterSubscribe(mBrandID, false);

            // add all conversations
            for (Change change : responseBody.body.changes) {
                // Cobrowse broadcasts go out for every change, before the validity and UPSERT
                // checks, so non-UPSERT changes still send them.
                dialogsOnConversationStateChanges(change.result.conversationDetails);
                // Only UPSERT changes with details and a conversation id become records; others
                // add nothing to the list.
                if (isValidResponse(change.result) && TextUtils.equals("UPSERT", change.type)) {

                    // A change with no state is skipped entirely: it is neither counted, saved nor
                    // returned.
                    if (change.result.conversationDetails.state != null) {
                        ConversationState conversationState = change.result.conversationDetails.state;

                        switch (conversationState) {
                            case OPEN:
                                mNumOpenConversations++;
                                break;

                            case CLOSE:
                                mNumCloseConversations++;
                                break;

                            // if state is locked set as closed
                            case LOCKED:
                                conversationState = ConversationState.CLOSE;
                                mNumCloseConversations++;
                                break;

                            default:
                                break;
                        }

                        // Built with the possibly remapped state, so a LOCKED conversation is
                        // stored and handled as CLOSE from here on.
                        ConversationData conversationData = new ConversationData(conversationState, change.result, mBrandID);
                        saveDialogs(conversationData, change.result.conversationDetails.dialogs);
                        conversations.add(conversationData);
                    }
                }
            }
            // Sorting by ConversationData's own ordering matters to handle, which reads startTs
            // from the last entry as the end of the INCA time range.
            Collections.sort(conversations);
        }

        return conversations;

    }

    /**
     * Stores the messaging dialogs of a conversation the server reported (a conversation without
     * dialogs has one main dialog under its own id). Of a cobrowse dialog, saved by the cobrowse
     * flow, only the state is kept.
     */
    private void saveDialogs(ConversationData conversation, Dialog[] dialogs) {
        // Without a brand nothing is saved; the record is still added to the list by the caller.
        if (conversation.brandId == null) {
            return;
        }
        if (dialogs == null || dialogs.length == 0) {
            // The conversation id stands in for the dialog id, with no dialog type and open set to
            // true.
            mController.amsDialogs.saveDialogOf(conversation, conversation.conversationId, null, true);
            return;
        }
        for (Dialog received : dialogs) {
            if (received.getType() != MultiDialog.ChannelTypes.COBROWSE) {
                // A dialog with an empty id falls back to the conversation id, as in the no-dialog
                // case.
                mController.amsDialogs.saveDialogOf(conversation, TextUtils.isEmpty(received.dialogId) ? conversation.conversationId : received.dialogId,
                        received.dialogType, received.open);
            } else {
                // The cobrowse dialog counts as open only while the conversation is open too; for
                // example, an open dialog inside a closed conversation is stored as not open.
                mController.amsDialogs.updateCobrowseDialogState(received.dialogId,
                        received.open && conversation.state == ConversationState.OPEN);
            }
        }
    }

    /**
     * Check response model for the message.
     *
     * @param res response model to check
     * @return true if and only if the message exists and response has the relevant values
     */
    protected boolean isValidResponse(Result res) {
        // For example, a result whose convId is an empty string is rejected in the same way as a
        // null result.
        return !(res == null || res.conversationDetails == null || TextUtils.isEmpty(res.convId));
    }

    /**
     * post message change response condition to update the messages in DB
     *
     * @return true
     */
    @Override
    protected boolean handle(final List<ConversationData> umsConversations) {
        // Needs parse to have set mBrandID; without a live connection for it the list is dropped,
        // but true is still returned.
        if (mBrandID != null && mController.mConnectionController.getConnection(mBrandID) != null) {

            // Starts the countdown that onHandleConversationCompleted works down; the INCA success
            // path raises it later to include INCA conversations.
            mNumOfUpdatedConversations = umsConversations.size();
            Conversation newestClosedConversation = mController.amsConversations.getNewestClosedConversation(mBrandID);
            // Newest stored closed conversation's close time, or the brand's previous update time
            // when none is stored; its age decides whether INCA history is needed.
            final long mostUpdatedDBTimeTS = newestClosedConversation == null ? mLastUpdateTime : newestClosedConversation.getCloseTime();
            // The INCA range begins at the start of the newest stored closed conversation, or at 0
            // to cover all history when none is stored.
            final long startFrom = newestClosedConversation == null ? 0 : newestClosedConversation.getStartTs();
            // With no UMS conversations the range runs up to now; otherwise it ends at the startTs
            // of the last entry of the sorted list.
            final long startTo = umsConversations.isEmpty() ? System.currentTimeMillis() : umsConversations.get(umsConversations.size() - 1).startTs;

            // first notification after subscribe and nothing recent in DB -> also get INCA conversations
            if (isFirstNotificationAfterSubscribe && !DateUtils.isInTheLast24hours(mostUpdatedDBTimeTS)) {

                // Debug listing of the UMS records only.
                for (ConversationData conv : umsConversations) {
                    Log.d("ums conversation list: ", conv.conversationId + " startTs: " + new Date(conv.startTs) + " ,  endTs: " + new Date(conv.endTs));
                }

                // Asks INCA for conversations started between startFrom and startTo; both outcomes
                // carry on to fetchHistoryMessages on a worker thread.
                IncaGetConversationsListRequest moreConv = new IncaGetConversationsListRequest(mController, mBrandID, startFrom, startTo, 0, new ICallback<ArrayList<ConversationINCADetails>, Exception>() {
                    @Override
                    public void onSuccess(final ArrayList<ConversationINCADetails> conversationHistoryResponse) {
                        ThreadPoolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Each INCA entry becomes a ConversationData for the current
                                // brand, so the update code treats both sources the same way.
                                List<ConversationData> incaConversations = new ArrayList<>(conversationHistoryResponse.size());
                                for (ConversationINCADetails conv : conversationHistoryResponse) {
                                    LPMobileLog.d("inca Conversation list: ", conv.conversationId + " startTs: " + new Date(conv.startTs) + " ,  endTs: " + new Date(conv.endTs));
                                    incaConversations.add(new ConversationData(conv, mBrandID));
                                }
                                // For example, 2 UMS and 3 INCA conversations give a countdown of
                                // 5, one step per finished query.
                                mNumOfUpdatedConversations = umsConversations.size() + incaConversations.size();
                                fetchHistoryMessages(umsConversations, incaConversations);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception exception) {
                        ThreadPoolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                // An INCA failure is not fatal: it is logged and only the UMS
                                // conversations go ahead.
                                LPMobileLog.w("inca Conversation list: ", "Error while trying to receive conversation list from INCA. error: " + exception.getMessage());
                                fetchHistoryMessages(umsConversations, null);
                            }
                        });
                    }
                });
                // Runs asynchronously; handle returns true before the INCA callbacks fire.
                moreConv.execute();

            } else {
                // Recent data already stored, or not the first notification after subscribe: no
                // INCA request is made.
                fetchHistoryMessages(umsConversations, null);
            }

            return true;
        } else {
            LPMobileLog.w(TAG, "handle: Cannot get connection for brand " + mBrandID + ". Exit handle");
            return true;
        }
    }

    private void fetchHistoryMessages(List<ConversationData> conversationsFromUMS, List<ConversationData> conversationsFromInca) {

        // Checked again because this can run later on a worker thread after the INCA reply, when
        // the connection may be gone.
        if (mBrandID != null && mController.mConnectionController.getConnection(mBrandID) != null) {
            // this is the first notification we get in this session
            if (isFirstNotificationForBrand) {
                LPMobileLog.d(TAG, "Start FetchConversationManager - Got " + mNumOfUpdatedConversations + " conversations");
                // The manager takes both lists in one call; this path does not go through
                // updateConversation or the countdown.
                getFetchConversationManager().fetchConversationsFirstTime(mBrandID, conversationsFromUMS, conversationsFromInca);
                // Stamps the subscription's last update time once the manager has been given the
                // lists.
                saveLastUpdateTime();

                // this is not the first notification for brand
            } else {
                LPMobileLog.d(TAG, "Start updateConversations - Got " + mNumOfUpdatedConversations + " conversations");
                // With nothing to update there is no query to wait for, so completion runs at
                // once; the count drops from 0 to -1 and the handled state is reported.
                if (mNumOfUpdatedConversations == 0) {
                    onHandleConversationCompleted();
                } else {
                    // Each updated conversation starts its own message query, which in turn counts
                    // the conversation down when it finishes.
                    for (ConversationData conversationData : conversationsFromUMS) {
                        updateConversation(conversationData);
                    }

                    if (conversationsFromInca != null) {
                        for (ConversationData conversationData : conversationsFromInca) {
                            updateConversation(conversationData);
                        }
                    }
                }

                // Runs whether or not there were changes, so the active conversation stays
                // subscribed after every later notification.
                subscribeToCurrentOpenConversationIfExists();
                if (conversationsFromUMS.size() == 0) {
                    // An empty UMS list leads the conversation store to report the brand's
                    // off-hours status.
                    MessagingFactory.getInstance().getController().amsConversations.notifyOffHoursStatus(mBrandID);
                }
            }
        } else {
            LPMobileLog.w(TAG, "fetchHistoryMessages: Cannot get connection for brand " + mBrandID + ". Exit handle");
        }
    }

    private void subscribeToCurrentOpenConversationIfExists() {
        // Reads the active conversation on a background thread and subscribes to its events only
        // when one exists.
        MessagingFactory.getInstance().getController().amsConversations.getActiveConversation(mBrandID).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation data) {
                if (data != null) {
                    // Subscribes from the stored last server sequence.
                    mController.getMessagingEventSubscriptionManager().addSubscription(mController, mBrandID, data.getConversationServerId(), data.getLastServerSequence(), true);
                }
            }
        }).execute();
    }

    /**
     * Sends one local broadcast per cobrowse dialog, carrying the dialog's metaData under
     * "message".
     */
    private void dialogsOnConversationStateChanges(final ConversationUMSDetails details) {
        if (details != null) {
            for (Dialog dialog : details.dialogs) {
                if (MultiDialog.ChannelTypes.COBROWSE.equals(dialog.getType())) {
                    // The cast relies on dialogs of type COBROWSE being CobrowseDialog instances.
                    CobrowseDialog cobrowseDialog = (CobrowseDialog) dialog;
                    Bundle bundle = new Bundle();
                    bundle.putString("message", cobrowseDialog.metaData);
                    LocalBroadcast.sendBroadcast("LPMessagingDialog\\COBROWSE", bundle);
                }
            }
        }
    }

    @NonNull
    protected FetchConversationManager getFetchConversationManager() {
        // A new manager is built on each call; the protected method lets a subclass provide
        // another.
        return new FetchConversationManager(mController);
    }

    /**
     * Only the first CLOSE handled by this instance asks for a UI update; nothing sets it back to
     * true, so later closes update the store alone.
     */
    boolean firstClosedConversation = true;

    /**
     * Update conversation in DB according to given conversation object state and else.
     *
     * @param data given object of conversation.
     */
    protected void updateConversation(final ConversationData data) {
        // OPEN and CLOSE start one message query each, which counts the conversation down; other
        // states skip the switch but still update participants.
        switch (data.state) {
            case OPEN:
                // The stored conversation for the target is the current one only if its server id
                // matches; otherwise the open conversation is treated as new.
                Conversation currentConversation = mController.amsConversations.getConversation(data.targetId);
                if (currentConversation != null && data.conversationId.equals(currentConversation.getConversationServerId())) {
                    LPMobileLog.d(TAG, "Updating current conversation TTR In DB . conversation id = " + data.conversationId);
                    queryMessages(currentConversation, data.source);
                    // Compared against the stored record before updateCurrentConversation
                    // overwrites it, so agent changes can still be seen.
                    checkUpdatedOnAssignedAgent(data, currentConversation);
                    mController.amsConversations.updateCurrentConversation(data);
                    // TTR is recomputed from the new data and saved for the target.
                    long effectiveTTR = mConversationUtils.calculateEffectiveTTR(data.brandId, data.conversationTTRType, data.ttrValue, data.manualTTR, data.delayTillWhen);
                    mConversationUtils.updateTTR(data.conversationTTRType, effectiveTTR, data.delayTillWhen, data.targetId);
                } else {
                    LPMobileLog.i(TAG, "New conversation! id = " + data.conversationId + ", time = " + data.startTs);
                    createNewConversation(data);
                }

                break;

            case CLOSE:
                LPMobileLog.d(TAG, "Closing conversation : " + data.conversationId +
                        ", firstClosedConversation = " + firstClosedConversation +
                        ", mNumCloseConversations = " + mNumCloseConversations +
                        ", mNumOpenConversations = " + mNumOpenConversations);

                boolean updateUI = false;
                if (firstClosedConversation) {
                    firstClosedConversation = false;
                    updateUI = true;
                }
                // The DB update, message query and resolve event all run inside
                // updateClosedConversation through command callbacks.
                updateClosedConversation(data, updateUI);
                break;

            default:
                break;

        }

        // add all participants to the participant list
        mConversationUtils.updateParticipants(data.targetId, data.brandId, data.participants.ASSIGNED_AGENT, UserProfile.UserType.AGENT, data.conversationId, true, false);
        // Managers and readers are added under the agent user type; only the controller uses its
        // own type.
        mConversationUtils.updateParticipants(data.targetId, data.brandId, data.participants.MANAGER, UserProfile.UserType.AGENT, data.conversationId, true, false);
        mConversationUtils.updateParticipants(data.targetId, data.brandId, data.participants.READER, UserProfile.UserType.AGENT, data.conversationId, true, false);
        mConversationUtils.updateParticipants(data.targetId, data.brandId, data.participants.CONTROLLER, UserProfile.UserType.CONTROLLER, data.conversationId, true, false);

    }

    /**
     * Called once for each conversation whose handling finishes; for example, with 3 conversations
     * the third call takes the count to 0.
     */
    private void onHandleConversationCompleted() {
        mNumOfUpdatedConversations--;
        LPMobileLog.d(TAG, "onHandleConversationCompleted, mNumOfUpdatedConversations = " +
                mNumOfUpdatedConversations +
                ", queryMessageRequestCounter:" + queryMessageRequestCounter);

        // When the count is at zero or below, the update time is saved even if queries are still
        // running; the handled state waits for the query counter.
        if (mNumOfUpdatedConversations <= 0) {
            saveLastUpdateTime();

            // The query callbacks lower the counter before calling here, so after the last query
            // returns it reads 0.
            if (queryMessageRequestCounter == 0) {
                updateHandledExConversationCompleted();
            }
        }
    }

    private void updateHandledExConversationCompleted() {
        // Gets the brand's connection again without a null check and marks it updated.
        mController.mConnectionController.getConnection(mBrandID).setIsUpdated(true);
        // The flag passed is the same count test that led here, so it is true at this call site.
        mController.amsMessages.updateHandledExConversation(mBrandID, mNumOfUpdatedConversations <= 0);
    }

    private void saveLastUpdateTime() {
        LPMobileLog.d(TAG, "Saving last notification update for mSubscriptionId:" + mSubscriptionId);
        mController.mConnectionController.setLastUpdateTime(mSubscriptionId, System.currentTimeMillis());
    }

    /**
     * Order: create the current conversation, set its TTR, add any assigned agent, query its
     * messages, then report it as started.
     */
    protected void createNewConversation(final ConversationData data) {
        Conversation conversation = mController.amsConversations.createNewCurrentConversation(data);
        LPMobileLog.d(TAG, "We have new Current Conversation! " + conversation.getConversationServerId() + ". Sending request to query messages and update assigned agent details");

        long effectiveTTR = mConversationUtils.calculateEffectiveTTR(data.brandId, data.conversationTTRType, data.ttrValue, data.manualTTR, data.delayTillWhen);
        mConversationUtils.updateTTR(data.conversationTTRType, effectiveTTR, data.delayTillWhen, data.targetId);

        if (!TextUtils.isEmpty(data.assignedAgentServerId)) {
            // Here the assigned agent alone is added, with the last flag true, unlike the general
            // participant update in updateConversation.
            mConversationUtils.updateParticipants(data.targetId, data.brandId, new String[]{data.assignedAgentServerId},
                    UserProfile.UserType.AGENT, data.conversationId, true, true);
        }

        queryMessages(conversation, data.source);
        LPConversationData convData = new LPConversationData(data.conversationId);
        // A new conversation has no close reason, so the started event carries null.
        convData.setCloseReason(null);
        mController.mEventsProxy.onConversationStarted(convData);
    }

    protected void updateClosedConversation(final ConversationData data, boolean updateUI) {
        // Three callbacks: before the update on a background thread, after it on a background
        // thread, and after it on the UI thread.
        mController.amsConversations.updateClosedConversation(data, updateUI).setPreQueryOnBackground(new Runnable() {
            @Override
            public void run() {
                // Reads the stored record synchronously before the close is written, so the agent
                // check sees the old agent.
                Conversation conversation = mController.amsConversations.getConversationByServerIDFromDB(data.conversationId).executeSynchronously();
                if (conversation != null) {
                    checkUpdatedOnAssignedAgent(data, conversation);
                }

            }
        }).setPostQueryOnBackground(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation conversation) {
                if (conversation != null) {
                    LPMobileLog.d(TAG, "Updating closed conversation. " + conversation.getConversationServerId());
                    // The message query is what counts this conversation down when it finishes.
                    queryMessages(conversation, data.source);
                    mConversationUtils.addResolvedMessage(data.targetId, data.conversationId, data.assignedAgentServerId, data.closeReason, data.endTs, true, null);
                    mConversationUtils.updateParticipants(data.targetId, data.brandId, new String[]{data.assignedAgentServerId}, UserProfile.UserType.AGENT, data.conversationId, true, false);
                } else {
                    // No stored conversation means no query will run, so the countdown is lowered
                    // here instead.
                    onHandleConversationCompleted();
                }
            }
        }).setPostQueryOnUI(new DataBaseCommand.QueryCallback<Conversation>() {
            @Override
            public void onResult(Conversation conversation) {
                if (conversation != null) {
                    // The resolved event uses the close reason from the stored conversation, not
                    // from the notification.
                    LPConversationData convData = new LPConversationData(conversation.getConversationServerId());
                    convData.setCloseReason(conversation.getCloseReason());
                    mController.mEventsProxy.onConversationResolved(convData);
                }
            }
        }).execute();
    }

    /**
     * Sending request to QueryMessages for getting messages
     *
     * @param conversation conversation in DB to query messages for
     */
    protected void queryMessages(final Conversation conversation, FetchConversationManager.DATA_SOURCE source) {
        // UMS queries ask for messages newer than this stored sequence.
        int lastCurrentSequence = conversation.getLastServerSequence();
        final String conversationServerId = conversation.getConversationServerId();
        LPMobileLog.d(TAG, "There are some unread messages for conversation " + conversationServerId
                + " Current last message sequence in db = " + lastCurrentSequence);

        // send query messages request
        LPMobileLog.d(TAG, "Sending request to query unread messages... newer then sequence: "
                + lastCurrentSequence + " source = " + source);

        BasicQueryMessagesCommand command = null;
        switch (source) {
            case UMS:
                // UMS queries use the handler's brand and the stored sequence.
                command = new QueryMessagesUMSCommand(mController, mBrandID, conversation.getTargetId(), conversationServerId, lastCurrentSequence, true);
                break;

            case INCA:
                // INCA queries use the conversation's own brand and pass no sequence.
                command = new QueryMessagesINCACommand(mController, conversation.getBrandId(), conversation.getTargetId(), conversationServerId, true);
                break;

            default:
                break;
        }

        // The counter goes up before the callback is set; each query, whether it succeeds or
        // fails, brings it back down and counts one conversation as handled.
        queryMessageRequestCounter++;

        // Success and error are handled alike, so a failed query still lets the countdown finish.
        command.setResponseCallBack(new BaseAmsSocketConnectionCallback() {
            @Override
            public void onTaskSuccess() {
                queryMessageRequestCounter--;
                onHandleConversationCompleted();
            }

            @Override
            public void onTaskError(SocketTaskType type, Throwable exception) {
                queryMessageRequestCounter--;
                onHandleConversationCompleted();
            }
        });

        command.execute();
    }

    /**
     * Participants are only updated when the stored and new agents differ; otherwise nothing is
     * written.
     */
    private void checkUpdatedOnAssignedAgent(ConversationData data, Conversation currentConversation) {
        if (isAssignedAgentCleared(data, currentConversation) || isAssignedAgentAdded(data, currentConversation) || isReplaceAssignedAgent(data, currentConversation)) {

            String assignedAgent;
            if (TextUtils.isEmpty(data.assignedAgentServerId)) {
                LPMobileLog.i(TAG, "Assigned agent for conversation " + data.conversationId + " was cleared");
                assignedAgent = null;
            } else {
                LPMobileLog.i(TAG, "new Assigned agent for conversation " + data.conversationId);
                assignedAgent = data.assignedAgentServerId;
            }
            // A cleared agent is passed as a one-element array holding null.
            mConversationUtils.updateParticipants(data.targetId, data.brandId, new String[]{assignedAgent}, UserProfile.UserType.AGENT, data.conversationId, true, true);
        }
    }

    private boolean isAssignedAgentCleared(ConversationData data, Conversation currentConversation) {
        // For example, stored "a1" and new empty gives cleared.
        return TextUtils.isEmpty(data.assignedAgentServerId) && !TextUtils.isEmpty(currentConversation.getAssignedAgentServerId());
    }

    private boolean isAssignedAgentAdded(ConversationData data, Conversation currentConversation) {
        // For example, stored empty or null and new "a2" gives added.
        return !TextUtils.isEmpty(data.assignedAgentServerId) && TextUtils.isEmpty(currentConversation.getAssignedAgentServerId());
    }

    private boolean isReplaceAssignedAgent(ConversationData data, Conversation currentConversation) {
        // Uses null rather than empty checks; for example, stored "a1" and new "a2" gives replace,
        // while the same id on both sides gives none of the three.
        return currentConversation.getAssignedAgentServerId() != null && data.assignedAgentServerId != null && !currentConversation.getAssignedAgentServerId().equals(data.assignedAgentServerId);
    }

}
