/*
 * Forwards each EvdeDexCallback event to the one listener the host app set, and drops the event
 * when no listener is set.
 */
package com.evdedex.messaging;

import com.evdedex.api.EvdeDexCallback;
import com.evdedex.api.sdk.LPConversationData;

/**
 * Hands each SDK event to the listener the host app set, if any.
 */
public class EventsProxy implements EvdeDexCallback {

    /**
     * Volatile so a listener set on one thread is seen by events raised on others; it is null
     * until setCallback, and setting null stops all forwarding.
     */
    private volatile EvdeDexCallback mCallback;

    public void setCallback(EvdeDexCallback callback) {
        mCallback = callback;
    }

    @Override
    public void onConversationStarted(LPConversationData convData) {
        // Each method reads the field once into a local, so the null check and the call use the
        // same listener even if setCallback runs in between; every method below follows the same
        // pattern.
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onConversationStarted(convData);
    }

    @Override
    public void onConversationResolved(LPConversationData convData) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onConversationResolved(convData);
    }

    @Override
    public void onConversationMarkedAsUrgent() {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onConversationMarkedAsUrgent();
    }

    @Override
    public void onConversationMarkedAsNormal() {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onConversationMarkedAsNormal();
    }

    @Override
    public void onOfflineHoursChanges(boolean isOfflineHoursOn) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onOfflineHoursChanges(isOfflineHoursOn);
    }

    @Override
    public void onAgentTyping(boolean isTyping) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onAgentTyping(isTyping);
    }

    @Override
    public void onTaskError(TaskType type, LpError lpError, String message) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onTaskError(type, lpError, message);
    }

    @Override
    public void onSocketTaskError(SocketTaskType type, String message) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onSocketTaskError(type, message);
    }

    @Override
    public void onError(LpError lpError, String message) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onError(lpError, message);
    }

    /**
     * Messaging raises this for a brand only after step-up, the conversations subscription and the
     * fetch of pending proactive messages have all succeeded.
     */
    @Override
    public void onConnected(String brandId) {
        EvdeDexCallback callback = mCallback;
        if (callback != null) callback.onConnected(brandId);
    }
}
