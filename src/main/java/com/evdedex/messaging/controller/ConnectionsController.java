/*
 * Keeps one AmsConnection per brand and a map from subscription id to brand, so methods given a
 * subscription id first resolve the brand and then its connection. Every map access is
 * synchronized on the controller. Lookups for an unknown brand or subscription give false or 0,
 * and setters ignore them. So addConnection must run for a brand before any of its setters has an
 * effect.
 */
package com.evdedex.messaging.controller;

import com.evdedex.infra.log.LPLog;
import com.evdedex.messaging.EventsProxy;
import com.evdedex.messaging.LpError;
import com.evdedex.messaging.model.AmsConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds each brand's connection: its conversations subscription, the time of its last update,
 * and whether it is up to date with the server.
 */
public class ConnectionsController {

    private static final String TAG = "ConnectionsController";

    private final Map<String, AmsConnection> mConnections = new HashMap<>();
    private final Map<String, String> mBrandBySubscription = new HashMap<>();
    private final EventsProxy mEventsProxy;

    public ConnectionsController(EventsProxy eventsProxy) {
        mEventsProxy = eventsProxy;
    }

    public synchronized AmsConnection getConnection(String brandId) {
        return mConnections.get(brandId);
    }

    /**
     * Idempotent: a second call returns the connection already stored.
     */
    public synchronized AmsConnection addConnection(String brandId) {
        AmsConnection connection = mConnections.get(brandId);
        if (connection == null) {
            connection = new AmsConnection();
            mConnections.put(brandId, connection);
        }
        return connection;
    }

    public synchronized void setSubscription(String brandId, String subscriptionId) {
        // Keyed by subscription, so one brand can hold several subscriptions, and reusing an id
        // moves it to the new brand.
        mBrandBySubscription.put(subscriptionId, brandId);
    }

    public synchronized String getBrandIDForSubscription(String subscriptionId) {
        return mBrandBySubscription.get(subscriptionId);
    }

    public synchronized boolean isLastUpdateTimeExists(String subscriptionId) {
        // An unknown subscription gives a null brand, which finds no connection, so the answer is
        // false; a last update time of 0 also counts as none.
        AmsConnection connection = mConnections.get(mBrandBySubscription.get(subscriptionId));
        return connection != null && connection.getLastUpdateTime() > 0;
    }

    public synchronized long getLastUpdateTime(String brandId) {
        AmsConnection connection = mConnections.get(brandId);
        return connection == null ? 0 : connection.getLastUpdateTime();
    }

    public synchronized void setLastUpdateTime(String subscriptionId, long millis) {
        // As in the check above, a subscription with no known brand or connection changes nothing.
        AmsConnection connection = mConnections.get(mBrandBySubscription.get(subscriptionId));
        if (connection != null) {
            connection.setLastUpdateTime(millis);
        }
    }

    public synchronized boolean isFirstNotificationAfterSubscribe(String brandId) {
        AmsConnection connection = mConnections.get(brandId);
        return connection != null && connection.isFirstNotificationAfterSubscribe();
    }

    public synchronized void setFirstNotificationAfterSubscribe(String brandId, boolean first) {
        AmsConnection connection = mConnections.get(brandId);
        if (connection != null) {
            connection.setFirstNotificationAfterSubscribe(first);
        }
    }

    public synchronized boolean isUpdated(String brandId) {
        AmsConnection connection = mConnections.get(brandId);
        return connection != null && connection.isUpdated();
    }

    /**
     * Gives 0 for an unknown brand, the same as a connection whose difference was never set.
     */
    public synchronized long getClockDiff(String brandId) {
        AmsConnection connection = mConnections.get(brandId);
        return connection == null ? 0 : connection.getClockDiff();
    }

    /**
     * A socket task failed without stopping the connection: the host app hears of it.
     */
    public void notifySocketTaskFailure(String brandId, LpError error, Throwable exception) {
        LPLog.w(TAG, "Socket task failed for brand " + brandId + ": " + error + " " + exception);
        // Not synchronized: it touches no map and only logs and forwards the error, with a null
        // message when there is no exception.
        mEventsProxy.onError(error, exception == null ? null : exception.getMessage());
    }
}
