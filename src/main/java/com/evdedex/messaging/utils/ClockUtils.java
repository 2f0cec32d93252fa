package com.evdedex.messaging.utils;

/**
 * Utils to keep synced the client clock with the server time
 */

public class ClockUtils {

    /**
     * Null means no server offset has been received yet; until then timestamps are the raw device
     * time.
     */
    private static Long clockDiff = null;

    /**
     * gets the system time sync to the server
     */
    public static long getSyncedTimestamp() {
        long timestamp = System.currentTimeMillis();

        return addDiffToTimestamp(timestamp);
    }

    private static boolean isSynced() {
        return clockDiff != null;
    }

    public static void setClockDiff(long diff) {
        clockDiff = diff;
    }

    /**
     * create synced time stamp
     * @return synced time-stamp
     */
    public static long addDiffToTimestamp(long timestamp) {
        // Example: device time 1000 with a diff of -200 gives 800; with no diff set it stays 1000.
        final long clockDiffValue = isSynced() ? clockDiff : 0;
        return timestamp + clockDiffValue;
    }
}
