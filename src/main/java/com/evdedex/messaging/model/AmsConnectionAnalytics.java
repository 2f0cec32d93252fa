/*
 * Times the tag and active-conversation tasks with SystemClock.elapsedRealtime, which wall-clock
 * changes do not affect. Start times sit in static fields, so only one measurement of each kind
 * runs at a time: a second start before the end replaces the first.
 */
package com.evdedex.messaging.model;

import android.os.SystemClock;

import com.evdedex.infra.log.LPLog;

/**
 * Measures how long the connection tasks take, and logs each duration.
 */
public class AmsConnectionAnalytics {

    private static final String TAG = "AmsConnectionAnalytics";

    private static long sLptagStart;
    private static long sGetActiveConversationStart;

    public static void lptagTaskStart() {
        sLptagStart = SystemClock.elapsedRealtime();
    }

    public static void lptagTaskEnd() {
        LPLog.d(TAG, "LPTag task took " + (SystemClock.elapsedRealtime() - sLptagStart) + " ms");
    }

    public static void getActiveConversationTaskStart() {
        sGetActiveConversationStart = SystemClock.elapsedRealtime();
    }

    public static void getActiveConversationTaskEnd() {
        LPLog.d(TAG, "Get active conversations task took " + (SystemClock.elapsedRealtime() - sGetActiveConversationStart) + " ms");
    }
}
