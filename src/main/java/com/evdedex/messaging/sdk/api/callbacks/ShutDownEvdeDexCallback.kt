package com.evdedex.messaging.sdk.api.callbacks

/**
 * Use this class callback in order to be notified of the shutdown result.
 */
interface ShutDownEvdeDexCallback {

    /**
     * Called when SDK shutdown succeeds.
     */
    fun onShutdownSucceed()

    /**
     * Called when there is a failure during shutdown.
     */
    fun onShutdownFailed()

}
