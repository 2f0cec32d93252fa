package com.evdedex.messaging.model;

import com.evdedex.infra.auth.LPAuthenticationParams;

import java.util.HashMap;
import java.util.Map;

/**
 * One brand's account: its service domains, the authentication params the host app gave, the
 * sign-in token, and whether the next connection performs a consumer step-up.
 */
public class AmsAccount {

    /**
     * getServices hands out this map itself. AccountsController reads and writes it under its own
     * lock, and this class does no locking.
     */
    private final Map<String, String> mServices = new HashMap<>();
    private LPAuthenticationParams mLPAuthenticationParams;
    private String mToken;
    private boolean mPerformStepUp;
    /**
     * False until the sign-in sets it.
     */
    private boolean mAutoMessagesEnabled;

    public Map<String, String> getServices() {
        return mServices;
    }

    public LPAuthenticationParams getLPAuthenticationParams() {
        return mLPAuthenticationParams;
    }

    public void setLPAuthenticationParams(LPAuthenticationParams params) {
        mLPAuthenticationParams = params;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public boolean isPerformStepUp() {
        return mPerformStepUp;
    }

    public void setPerformStepUp(boolean performStepUp) {
        mPerformStepUp = performStepUp;
    }

    /**
     * Auto messages are an account feature that the sign-in reports.
     */
    public boolean isAutoMessagesEnabled() {
        return mAutoMessagesEnabled;
    }

    public void setAutoMessagesEnabled(boolean enabled) {
        mAutoMessagesEnabled = enabled;
    }
}
