/*
 * Adapts a CommandCallback to ICallback<Unit, HybridSDKException>. Success becomes
 * onSuccess(Unit), and every failure reaches onError as a HybridSDKException.
 */
package com.evdedex.messaging.hybrid.commands.messaging

import com.evdedex.infra.CommandCallback
import com.evdedex.infra.ICallback
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.commands.exceptions.InternalHybridSDKException

internal class DelegatedCommandCallback(
    val callback: ICallback<Unit, HybridSDKException>
) : CommandCallback {

    override fun onSuccess() {
        callback.onSuccess(Unit)
    }

    override fun onFailure(throwable: Throwable) {
        if (throwable is HybridSDKException) {
            callback.onError(throwable)
        } else {
            // Any other throwable is wrapped with a fixed message and kept as the cause, so the
            // callback's error type still holds.
            callback.onError(InternalHybridSDKException("Internal error occurred", throwable))
        }
    }
}
