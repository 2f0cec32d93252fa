package com.evdedex.messaging.sdk.api.callbacks

/**
 * Use this class callback in order to be notified of the logout result.
 */
interface LogoutEvdeDexCallback {

    /**
     * Called when the logout process succeeds.
     */
    fun onLogoutSucceed()

    /**
     * Called when there is a failure during the logout process.
     */
    fun onLogoutFailed()

}
