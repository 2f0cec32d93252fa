package com.evdedex.infra.log;

import android.util.Log;

import com.evdedex.infra.errors.ErrorCode;

/**
 * The SDK's logger, over {@link Log}. Errors carry their {@link ErrorCode}.
 */
public class LPLog {

    /**
     * The text is fixed, so neither the length nor the content of a masked value reaches the log.
     */
    private static final String MASKED = "********";

    public static void v(String tag, String msg) {
        // String.valueOf passes a null message on as the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable throwable) {
        Log.d(tag, String.valueOf(msg), throwable);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, ErrorCode code, String msg) {
        e(tag, code, msg, null);
    }

    public static void e(String tag, ErrorCode code, String msg, Throwable throwable) {
        // The code leads the line, as "ERR_00000164: text". A null throwable logs no stack trace.
        Log.e(tag, code + ": " + msg, throwable);
    }

    /**
     * Hides a personal value (ids, tokens, profile data) in log text; null stays "null".
     */
    public static String mask(Object value) {
        return value == null ? "null" : MASKED;
    }
}
