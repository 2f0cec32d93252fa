package com.evdedex.messaging.model

import com.evdedex.infra.ICallback
import com.evdedex.messaging.controller.AccountsController

/**
 * Waits for the brand's sign-in to complete and then calls the callback, once.
 */
class SynchronizedAuthenticationCompletedCallback(
    private val accountsController: AccountsController,
    private val brandId: String,
    private val callback: ICallback<Void, Exception>
) {

    /**
     * @return true when a sign-in of the brand is running now; false when the caller has to start
     * one (the callback is called when it completes)
     */
    fun executeWithReturnValue(): Boolean = accountsController.waitForAuthentication(brandId, callback)
}
