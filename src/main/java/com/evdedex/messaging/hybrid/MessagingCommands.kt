/*
 * Entry points for hybrid commands. execute() takes the Messaging controller from
 * MessagingFactory, applies requireInitialization, and runs the command, turning anything thrown
 * along the way into a callback error instead of letting it propagate.
 */
@file:JvmName("MessagingCommands")

package com.evdedex.messaging.hybrid

import com.evdedex.infra.ICallback
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.hybrid.commands.base.HybridSDKCommand
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.commands.exceptions.InternalHybridSDKException
import com.evdedex.messaging.hybrid.commands.messaging.SendMessageHybridSDKCommand

internal fun <T: Any> execute(command: HybridSDKCommand<T>, callback: ICallback<T, HybridSDKException>) {
    try {
        val messaging = MessagingFactory.getInstance().getController().requireInitialization()
        command.execute(messaging, callback)
    } catch (c: HybridSDKException) {
        callback.onError(c)
    } catch (e: Exception) {
        callback.onError(InternalHybridSDKException("Internal error", e))
    }
}


/**
 * Wraps the text in SendMessageHybridSDKCommand and runs it through execute with the same
 * initialization check and error mapping.
 */
internal fun sendMessage(message: String, callback: ICallback<Unit, HybridSDKException>) = execute(
    SendMessageHybridSDKCommand(message), callback)
