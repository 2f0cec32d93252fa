/*
 * Guard extensions on Messaging for hybrid commands, where each guard either returns the instance
 * so calls can chain or throws a named exception. requireInitialization ensures activeBrandId is
 * non-null, which the later guards rely on through !!, so it has to run first.
 * requireStateToSendMessage combines the connection, foreground, view-params and history-state
 * checks.
 */
@file:JvmName("HybridSDKUtils")

package com.evdedex.messaging.hybrid

import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.LPConversationsHistoryStateToDisplay
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging.R
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.controller.ConnectionsController
import com.evdedex.messaging.hybrid.commands.exceptions.ConnectionNotReadyException
import com.evdedex.messaging.hybrid.commands.exceptions.IncorrectConversationHistoryStateException
import com.evdedex.messaging.hybrid.commands.exceptions.SDKNotInitializedException
import com.evdedex.messaging.hybrid.commands.exceptions.SDKNotLaunchedException

internal fun Messaging.requireConnectionController(): ConnectionsController {
    val connectionController = mConnectionController
    if (connectionController != null) {
        return connectionController
    }
    throw SDKNotInitializedException("SDK is not fully initialized.")
}

internal fun Messaging.requireConversationViewParams(): ConversationViewParams {
    val conversationViewParams = conversationViewParams
    if (conversationViewParams != null) {
        return conversationViewParams
    }
    throw SDKNotLaunchedException("SDK is wasn't launched. Conversation view params missing.")
}

@Throws(SDKNotInitializedException::class)
internal fun Messaging?.requireInitialization(): Messaging {
    // A null receiver, an uninitialized SDK or a missing active brand all give the same exception.
    if (this != null && isInitialized && activeBrandId != null) {
        return this
    }
    throw SDKNotInitializedException("SDK is not initialized.")
}

internal fun Messaging.requireForegroundState() : Messaging {
    // Without a prior requireInitialization, a null activeBrandId throws a NullPointerException
    // here rather than SDKNotLaunchedException.
    if (!ForegroundService.getInstance().isBrandForeground(activeBrandId!!)) {
        throw SDKNotLaunchedException("Conversation fragment is in background.")
    }
    return this
}

internal fun Messaging.requireConnection() : Messaging {
    val isOfflineMessagingEnabled : Boolean = Configuration.getBoolean(R.bool.lp_is_offline_messaging_enabled)
    // This passes when the connection controller reports the brand as updated, or when offline
    // messaging is configured; with no controller at all, SDKNotInitializedException is thrown
    // first.
    if (!requireConnectionController().isUpdated(activeBrandId!!) && !isOfflineMessagingEnabled) {
        throw ConnectionNotReadyException("Connection is not ready to perform an operation.")
    }
    return this
}

internal fun Messaging.requireStateToSendMessage() : Messaging {
    // The first failing check wins, so a missing connection is reported before a background state.
    val sdkInstance = requireConnection().requireForegroundState()
    val conversationViewParams = sdkInstance.requireConversationViewParams()
    // Only the CLOSE state is rejected; any other history setting passes.
    if (conversationViewParams.historyConversationsStateToDisplay == LPConversationsHistoryStateToDisplay.CLOSE) {
        throw IncorrectConversationHistoryStateException("Could not perform operation. historyConversationsStateToDisplay is set to false")
    }
    return sdkInstance
}
