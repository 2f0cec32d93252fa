package com.evdedex.messaging.controller;

import android.text.TextUtils;

import com.evdedex.infra.ICallback;
import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.messaging.model.AmsAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds each brand's account: the service domains learned from LPTag, the sign-in token, the
 * authentication params the host app gave, and the step-up flag.
 */
public class AccountsController {

    /**
     * The LPTag service key whose domain the messaging socket URL is built from.
     */
    private static final String MESSAGING_SERVICE = "asyncMessagingEnt";

    private final Map<String, AmsAccount> mAccounts = new HashMap<>();
    private final Set<String> mAuthenticating = new HashSet<>();
    private final Map<String, List<ICallback<Void, Exception>>> mAuthenticationCallbacks = new HashMap<>();

    public synchronized AmsAccount getAccount(String brandId) {
        return mAccounts.get(brandId);
    }

    /**
     * An existing account is reused, so its services, token and flags survive; only the
     * authentication params are replaced, even by null.
     */
    public synchronized AmsAccount addAccount(String brandId, LPAuthenticationParams authParams) {
        AmsAccount account = mAccounts.get(brandId);
        if (account == null) {
            account = new AmsAccount();
            mAccounts.put(brandId, account);
        }
        account.setLPAuthenticationParams(authParams);
        return account;
    }

    /**
     * Saves the brand's service domains. Returns true when a domain saved before has changed.
     */
    public synchronized boolean saveServices(String brandId, Map<String, String> services) {
        AmsAccount account = mAccounts.get(brandId);
        if (account == null || services == null) {
            return false;
        }
        Map<String, String> saved = account.getServices();
        boolean changed = false;
        for (Map.Entry<String, String> service : services.entrySet()) {
            // Every value is stored, and only a key that already held a different value counts as
            // a change. For example, saved {a=x} with {a=y, b=z} returns true; with {a=x, b=z} it
            // returns false and b is added.
            String old = saved.put(service.getKey(), service.getValue());
            if (old != null && !old.equals(service.getValue())) {
                changed = true;
            }
        }
        return changed;
    }

    public synchronized String getServiceUrl(String brandId, String service) {
        AmsAccount account = mAccounts.get(brandId);
        return account == null ? null : account.getServices().get(service);
    }

    /**
     * The messaging socket URL of the brand, once LPTag has given its domain.
     */
    public String getConnectionUrl(String brandId) {
        // This method takes no lock itself; the lookup does. A missing or empty domain gives null
        // rather than a URL with no host.
        String domain = getServiceUrl(brandId, MESSAGING_SERVICE);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        return "wss://" + domain + "/ws_api/account/" + brandId + "/messaging/consumer";
    }

    public synchronized LPAuthenticationParams getLPAuthenticationParams(String brandId) {
        AmsAccount account = mAccounts.get(brandId);
        return account == null ? null : account.getLPAuthenticationParams();
    }

    /**
     * Never returns null: no account, no params or no keys all give an empty list.
     */
    public List<String> getCertificatePinningKeys(String brandId) {
        LPAuthenticationParams params = getLPAuthenticationParams(brandId);
        if (params == null || params.getCertificatePinningKeys() == null) {
            return new ArrayList<>();
        }
        return params.getCertificatePinningKeys();
    }

    public boolean isAutoMessagesEnabled(String brandId) {
        AmsAccount account = getAccount(brandId);
        return account != null && account.isAutoMessagesEnabled();
    }

    /**
     * The brand's sign-in has started.
     */
    public synchronized void setAuthenticating(String brandId) {
        mAuthenticating.add(brandId);
    }

    /**
     * Calls the callback when the brand's current or next sign-in completes.
     *
     * @return true when a sign-in of the brand is running now
     */
    public synchronized boolean waitForAuthentication(String brandId, ICallback<Void, Exception> callback) {
        // The callback is queued even when no sign-in is running; it then waits for the next
        // completion.
        List<ICallback<Void, Exception>> callbacks = mAuthenticationCallbacks.get(brandId);
        if (callbacks == null) {
            callbacks = new ArrayList<>();
            mAuthenticationCallbacks.put(brandId, callbacks);
        }
        callbacks.add(callback);
        return mAuthenticating.contains(brandId);
    }

    /**
     * The brand's sign-in ended, with the error that stopped it or null: each waiting callback is
     * told, once.
     */
    public void onAuthenticationCompleted(String brandId, Exception error) {
        List<ICallback<Void, Exception>> callbacks;
        synchronized (this) {
            mAuthenticating.remove(brandId);
            callbacks = mAuthenticationCallbacks.remove(brandId);
        }
        // With no waiting callbacks, or on a second completion for the same brand, nothing more
        // happens.
        if (callbacks == null) {
            return;
        }
        // Callbacks run outside the lock, so one may call back into this controller without
        // deadlock; a callback added in the meantime waits for the next completion.
        for (ICallback<Void, Exception> callback : callbacks) {
            if (error == null) {
                callback.onSuccess(null);
            } else {
                callback.onError(error);
            }
        }
    }
}
