package com.evdedex.infra.managers;

import com.evdedex.infra.auth.LPAuthenticationParams;
import com.evdedex.infra.model.Consumer;

/**
 * Keeps the consumer the SDK is signed in as.
 */
public class ConsumerManager {

    /**
     * volatile, so a consumer set on one thread is seen at once by readers on other threads.
     */
    private volatile Consumer mActiveConsumer;

    public Consumer getActiveConsumer() {
        return mActiveConsumer;
    }

    public void setActiveConsumer(Consumer consumer) {
        mActiveConsumer = consumer;
    }

    /**
     * The host app's JWT the consumer was signed in with, or null when it signed in without one.
     */
    public static String getConsumerJWT(Consumer consumer) {
        // consumer must not be null. Only its authentication parameters may be absent.
        LPAuthenticationParams params = consumer.getLpAuthenticationParams();
        return params == null ? null : params.getHostAppJWT();
    }
}
