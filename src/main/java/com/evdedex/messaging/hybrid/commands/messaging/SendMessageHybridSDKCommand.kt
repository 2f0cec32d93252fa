/*
 * Sends one text message for the active brand. An empty string is rejected with
 * EmptyMessageException, and any other message's outcome goes through DelegatedCommandCallback.
 */
package com.evdedex.messaging.hybrid.commands.messaging

import com.evdedex.infra.ICallback
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.hybrid.requireStateToSendMessage
import com.evdedex.messaging.hybrid.commands.base.HybridSDKCommand
import com.evdedex.messaging.hybrid.commands.exceptions.EmptyMessageException
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException

internal class SendMessageHybridSDKCommand(
    private val message: String
) : HybridSDKCommand<Unit> {

    override fun execute(
        messaging: Messaging,
        callback: ICallback<Unit, HybridSDKException>
    ) = with(messaging) {
        val state = requireStateToSendMessage()
        // The !! throws if no brand is active. This runs before the empty check, so that failure
        // comes first.
        val brandId = state.activeBrandId!!

        if (message.isEmpty()) {
            callback.onError(EmptyMessageException("Sent message shouldn't be empty"))
        } else {
            // The same brand id fills both of the first two arguments.
            sendMessage(brandId, brandId, message, null, DelegatedCommandCallback(callback))
        }
    }
}
