package com.evdedex.api;

import com.evdedex.api.sdk.LPConversationData;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.SocketTaskType;
import com.evdedex.messaging.TaskType;

/**
 * The listener a host app sets to hear the SDK's conversation events.
 */
public interface EvdeDexCallback {

    /**
     * The started and resolved events carry the conversation's data; the example app reads its id
     * with a null-safe call.
     */
    void onConversationStarted(LPConversationData convData);

    void onConversationResolved(LPConversationData convData);

    /**
     * The urgency and offline-hours events carry no conversation data.
     */
    void onConversationMarkedAsUrgent();

    void onConversationMarkedAsNormal();

    void onOfflineHoursChanges(boolean isOfflineHoursOn);

    void onAgentTyping(boolean isTyping);

    /** A step of the connection before the socket (LPTag, sign-in, ...) failed. */
    void onTaskError(TaskType type, LpError lpError, String message);

    /** A step that runs over the open socket failed, or the socket could not open. */
    void onSocketTaskError(SocketTaskType type, String message);

    /** Something failed without stopping the connection. */
    void onError(LpError lpError, String message);

    /** The brand's connection ran its whole chain: the SDK is connected and up to date. */
    void onConnected(String brandId);
}
