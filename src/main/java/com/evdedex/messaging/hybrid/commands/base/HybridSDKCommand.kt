/*
 * Runs one command against a Messaging instance and reports a typed result or a HybridSDKException
 * to the callback.
 */
package com.evdedex.messaging.hybrid.commands.base

import com.evdedex.infra.ICallback
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

internal interface HybridSDKCommand<T> {
    fun execute(
        messaging: Messaging,
        callback: ICallback<T, HybridSDKException>
    )
}
