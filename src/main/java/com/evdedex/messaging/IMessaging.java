package com.evdedex.messaging;

import android.content.Context;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.infra.ConversationViewParams;
import com.evdedex.infra.ICallback;
import com.evdedex.infra.LPAuthenticationParams;
import com.evdedex.infra.callbacks.InitEvdeDexCallBack;
import com.evdedex.infra.callbacks.LogoutEvdeDexCallBack;
import com.evdedex.infra.model.types.ChatState;
import com.evdedex.infra.statemachine.InitProcess;
import com.evdedex.infra.statemachine.LogoutProcess;
import com.evdedex.infra.statemachine.ShutDownProcess;
import com.evdedex.infra.utils.MaskedMessage;
import com.evdedex.messaging.background.filesharing.FileSharingType;
import com.evdedex.messaging.model.AgentData;
import com.evdedex.messaging.model.MessagingChatMessage;
import com.evdedex.messaging.model.UserProfileBundle;

/**
 * Lifecycle:
 * init->
 * registerPusher->
 * connect->
 * (will rise connection state change)->
 * sendMessage/
 * resendMessage/
 * updateMessage/
 * changeChatState/
 * sendFormSubmissionMessageCommand/
 * sendUserProfile/
 * resolveConversation/
 * markConversationAsUrgent/
 * markConversationAsNormal->
 * disconnect->
 * shutDown
 */
public interface IMessaging {

    /**
     * init the engine with the right package context
     */
    void init(Context context, MessagingInitData messagingInitData, InitEvdeDexCallBack initEvdeDexCallBack);

    /**
     * Variant taking an InitProcess in place of an InitEvdeDexCallBack.
     */
    void init(Context context, MessagingInitData initData, InitProcess initProcess);

    /**
     * shutdown infra messaging engine
     */
    void shutDown(ShutDownProcess shutDownProcess);

    /**
     * Logs out for the brand in the init data, reporting the outcome to the given callback.
     */
    void logout(Context context, MessagingInitData messagingInitData, LogoutEvdeDexCallBack logoutEvdeDexCallBack);

    /**
     * Variant taking a LogoutProcess in place of a LogoutEvdeDexCallBack.
     */
    void logout(Context context, MessagingInitData messagingInitData, LogoutProcess logoutProcess);

    /**
     * will notify the messaging layer that init is done once
     *
     * @return true is init already
     */
    boolean isInitialized();

    /**
     * Text message to be sent to the user
     *
     * @param brandId        Brand ID related to message
     * @param conversationId Conversation ID related to message
     * @param message        Plain-text string content of the message to be sent
     */
    void sendMessage(String brandId, String conversationId, String message);

    /**
     * Text message to be sent to the user, but with a URL referencing content on the server
     *
     * @param brandId
     * @param conversationId
     * @param textMessage    Text of the message to display
     * @param url            Url of the content on the server
     * @param appMsg         String representation of the object to send to the server
     * @param mimeType       mime type of the content
     * @param originalText   original text of the message
     * @param description    description of the content
     */
    void sendMessageWithURL(String brandId, String conversationId, String textMessage, String url, String appMsg, String mimeType, String originalText, String description);

    /**
     * @param conversationId
     */
    void sendFormSubmissionMessageCommand(String conversationId);

    /**
     * Resend the failed messages when user tapped in the UI
     * ** In case of failureReason == WrongDecorationException / MessageSizeLimitExceededException -> messageId == localMsgId
     *
     * @param conversationId The conversation ID in which the message was sent.
     * @param messageId      The local messageId of the message that was failed on
     * @param messageState
     * @return
     */
    int resendMessage(String conversationId, String messageId, MessagingChatMessage.MessageType messageState);

    /**
     * Resend the failed messages when user tapped in the UI
     * ** In case of failureReason == WrongDecorationException / MessageSizeLimitExceededException -> messageId == localMsgId
     *
     * @param conversationId The conversation ID in which the message was sent.
     * @param messageId
     * @param messageSequence
     * @param messageState
     * @return
     */
    int resendMessage(String conversationId, String messageId, long messageSequence, MessagingChatMessage.MessageType messageState);

    /**
     * @param conversationId
     * @param messageId
     * @param type
     * @param state
     */
    void updateMessage(String conversationId, String messageId, MessagingChatMessage.MessageType type, MessagingChatMessage.MessageState state);

    /**
     * register client to push and receive p2p
     *
     * @param brandId
     * @param appInstallationId
     * @param pushToken
     * @param authParams
     * @param callback
     */
    void registerPusher(String brandId, String appInstallationId, String pushToken,
                        LPAuthenticationParams authParams, ICallback<Void, Exception> callback);

    /**
     * Unregister the informaion given when we register for messages
     *
     * @param brandId
     * @param packageName
     * @param callback
     * @param isSilentUnregister
     */
    void unregisterPusher(String brandId, String packageName, ICallback<Void, Exception> callback, boolean isSilentUnregister);

    /**
     * Change the state of the conversation when agent typing, stopped change state without start.
     * Unless conversation does not exist.
     *
     * @param brandId
     * @param conversationId
     * @param state
     * @return (one of #ConversationActionFailedReason).
     * In case of Stopped and CONVERSATION IS NOT ACTIVE will not return failed reason
     */
    ConversationActionFailedReason changeChatState(String brandId, String conversationId, ChatState state);

    /**
     * Resolve the conversation as closed
     *
     * @param brandId
     * @param conversationId
     * @return (one of #ConversationActionFailedReason)
     */
    ConversationActionFailedReason resolveConversation(String brandId, String conversationId);

    /**
     * Change the state of the conversation to urgent
     *
     * @param brandId        Brand ID related to conversation
     * @param conversationId The conversation ID to which the state change is related
     * @return (one of #ConversationActionFailedReason)
     */
    ConversationActionFailedReason markConversationAsUrgent(String brandId, String conversationId);

    /**
     * Change the state of the conversation to normal
     *
     * @param brandId        Brand ID related to conversation
     * @param conversationId The conversation ID to which the state change is related
     * @return (one of #ConversationActionFailedReason)
     */
    ConversationActionFailedReason markConversationAsNormal(String brandId, String conversationId);

    /**
     * Sends a customer satisfaction feedback about the conversation
     *
     * @param brandId        Brand ID related to conversation
     * @param conversationId The conversation ID to which the feedback is related
     */
    void sendCSAT(String brandId, String conversationId, int csatId, int value);

    /**
     * Add attributes to the user profile
     *
     * @param brandId     Brand ID related to user
     * @param userProfile User profile instance to add to the profile
     */
    void sendUserProfile(String brandId, UserProfileBundle userProfile);

    /**
     * will be invoked if one of the following events has occurred:
     * <p>
     * EvdeDexCallback.ON_FIRST_CONNECTED
     * <p>
     * EvdeDexCallback.ON_CONNECTED
     * <p>
     * EvdeDexCallback.ON_RE_CONNECTED
     * <p>
     * EvdeDexCallback.ON_RE_CONNECTING
     *
     * @param evdeDexCallback -
     *                           the callback to activate
     *                           use null to clear the old one
     */
    void setCallback(EvdeDexCallback evdeDexCallback);

    /**
     * will remove the current callback
     * if there is one
     */
    void removeCallback();

    /**
     * The callback receives whether the brand has an active conversation, or an Exception on
     * failure.
     */
    void checkActiveConversation(String brandId, ICallback<Boolean, Exception> callback);

    /**
     * The callback receives whether the given conversation is marked as urgent, or an Exception on
     * failure.
     */
    void checkConversationIsMarkedAsUrgent(String conversationId, ICallback<Boolean, Exception> callback);

    /**
     * @param brandId
     * @param callback
     */
    void checkAgentID(String brandId, ICallback<AgentData, Exception> callback);

    /**
     * clear csds if not activated and then will clear the history
     */
    boolean clearHistory(String brandId);

    /**
     * will return masked message of messageId if there is one...
     *
     * @param messageId -
     *                  the messageId for the MaskedMessage
     * @return -
     * return the MaskedMessage of null of failed
     */
    MaskedMessage getMaskedMessage(String messageId, String conversationId);


    /**
     * Requests an upload token for file sharing, keyed by the installation, brand and JWT.
     */
    void generateUploadToken(String appInstallationId, String brandId, String jwt);

    /**
     * @param fileType - what is the sharing type, if is more than image or not.
     * @param brandId
     * @param conversationId
     * @param token          - upload-token to the entry
     * @param path           - path to the file
     * @param isLegacy
     */
    void sendFileMessage(FileSharingType fileType, String brandId, String conversationId, String token,
                         String path, boolean isLegacy);

    /**
     * This method is used to download a given file. This is a long action and will be invoked on a different thread.
     *
     * @param fileType       - what type of file download.
     * @param brandId        - brandId of the file.
     * @param conversationId - conversationId of the file.
     * @param url            - url to the document.
     * @param expires        - expiration value for the file.
     * @param fileSize       - size of the file.
     */
    void downloadFile(FileSharingType fileType, String brandId, String conversationId, String url,
                      long expires, long fileSize);

    /**
     * Will remove older images.
     *
     * @param context
     * @param brandId        - brandId
     * @param conversationId - conversationId
     */
    void removeMultipleOlderImages(Context context, String brandId, String conversationId);


    /**
     * Reports whether the socket for this brand is currently open.
     */
    boolean isSocketOpen(String brandId);

    /**
     * Open the Pulling/Websocket layer
     */
    void connect(String brandId, LPAuthenticationParams lePersonAuthenticationParams, ConversationViewParams conversationViewParams, boolean resetReconnectionAttempts);

    /**
     * @param brandId
     * @param lePersonAuthenticationParams
     * @param conversationViewParams
     */
    void connect(String brandId, LPAuthenticationParams lePersonAuthenticationParams, ConversationViewParams conversationViewParams);

    /**
     *
     * @param brandId
     * @param lePersonAuthenticationParams
     */
    void reconnect(String brandId, LPAuthenticationParams lePersonAuthenticationParams);

    /**
     * Close the Pulling/Websocket layer
     */
    void disconnect(String brandId);

    /**
     * This flare indicates that we need to move to background, close the connections and save pending messages
     *
     * @param brandId is only for single instance....
     */
    void moveToBackground(String brandId, long bgTimeoutSEC);

    /**
     * This flare indicates that we need to move to foreground, connect (if needed)
     * <p>
     * check if the jwt was updated and call the correct reconnect
     *
     * @param brandId the account id which the SDK is being used ..
     */
    void moveToForeground(String brandId, LPAuthenticationParams lePersonAuthenticationParams, ConversationViewParams conversationViewParams);

    /**
     * Signals that the service for this brand has started.
     */
    void serviceStarted(String brandId);

    /**
     * Signals that the service for this brand has stopped.
     */
    void serviceStopped(String brandId);

    /**
     * The callback receives the unread count for the conversation, or an Exception on failure.
     */
    void getUnreadMessagesCount(String brandId, String conversationId, ICallback<Integer, Exception> callback);

}
