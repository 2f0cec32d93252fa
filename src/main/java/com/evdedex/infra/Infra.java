package com.evdedex.infra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.infra.managers.ConsumerManager;

/**
 * The infra layer of the process: the host app's application Context, a Handler on the main
 * thread, and the consumer of the current session. The SDK's start calls {@link #init(Context)}.
 */
public class Infra {

    public static final Infra instance = new Infra();

    /**
     * Volatile, so threads other than the caller of init see the values; both are null until init
     * runs.
     */
    private volatile Context mApplicationContext;
    private volatile Handler mApplicationHandler;
    private final ConsumerManager mConsumerManager = new ConsumerManager();

    private Infra() {
    }

    public void init(Context context) {
        // Keeps the application Context rather than the given one, so an Activity passed in is not
        // held.
        mApplicationContext = context.getApplicationContext();
        // Work posted here runs on the main thread, whatever thread posts it.
        mApplicationHandler = new Handler(Looper.getMainLooper());
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public Handler getApplicationHandler() {
        return mApplicationHandler;
    }

    public ConsumerManager getConsumerManager() {
        return mConsumerManager;
    }
}
