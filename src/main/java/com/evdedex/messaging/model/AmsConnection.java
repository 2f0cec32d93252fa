/*
 * Holds four per-brand connection values in volatile fields, so a write on one thread is seen by
 * the next read on another. Each accessor is a single read or write, and nothing updates two
 * fields together.
 */
package com.evdedex.messaging.model;

/**
 * The connection of one brand to the messaging service.
 */
public class AmsConnection {

    public static final String TAG = "AmsConnection";

    /**
     * Starts false; the conversation fetch sets it to true once all its fetches have ended.
     */
    private volatile boolean mIsUpdated;
    private volatile long mLastUpdateTime;
    private volatile boolean mFirstNotificationAfterSubscribe;
    private volatile long mClockDiff;

    public boolean isUpdated() {
        return mIsUpdated;
    }

    public void setIsUpdated(boolean updated) {
        mIsUpdated = updated;
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        mLastUpdateTime = lastUpdateTime;
    }

    public boolean isFirstNotificationAfterSubscribe() {
        return mFirstNotificationAfterSubscribe;
    }

    public void setFirstNotificationAfterSubscribe(boolean first) {
        mFirstNotificationAfterSubscribe = first;
    }

    /**
     * The server's clock minus this device's, in milliseconds.
     */
    public long getClockDiff() {
        return mClockDiff;
    }

    public void setClockDiff(long clockDiff) {
        mClockDiff = clockDiff;
    }
}
