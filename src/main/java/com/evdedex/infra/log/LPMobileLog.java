package com.evdedex.infra.log;

/**
 * The older logger name, kept for the code that calls it; it writes through {@link LPLog}.
 */
public class LPMobileLog {

    /**
     * Each method forwards unchanged to the LPLog method of the same level, so both names write
     * the same lines.
     */
    public static void v(String tag, String msg) {
        LPLog.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        LPLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        LPLog.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        LPLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        LPLog.e(tag, msg);
    }
}
