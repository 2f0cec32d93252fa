package com.evdedex.infra.utils;

import java.util.concurrent.TimeUnit;

/**
 * Date checks on times in milliseconds since the epoch.
 */
public class DateUtils {

    /**
     * @return true when the time is within the 24 hours before now (a time in the future counts too)
     */
    public static boolean isInTheLast24hours(long timeMillis) {
        // Example: 23 hours ago gives true; exactly 24 hours ago gives false.
        return System.currentTimeMillis() - timeMillis < TimeUnit.HOURS.toMillis(24);
    }
}
