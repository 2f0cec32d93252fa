/*
 * Decides whether to add a proactive message, a welcome message or nothing to the conversation
 * screen. showInitialMessageIfNeeded returns early if any server or local conversation is still
 * open, if history is set to show only closed conversations, or if there is no conversation
 * repository or welcome message. After that, a valid proactive id takes priority over the welcome
 * message, which is shown according to its frequency. Each welcome message goes through
 * withHistoryClearenceFlag, and retrieveProactiveMessageIdToShow reads the proactive id from push
 * preferences and checks it.
 */
@file:JvmName("InitialMessageUtils")

package com.evdedex.messaging.utils

import com.evdedex.api.response.types.ConversationState
import com.evdedex.infra.LPConversationsHistoryStateToDisplay
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.messaging.R
import com.evdedex.infra.model.LPWelcomeMessage
import com.evdedex.infra.model.types.NotificationType
import com.evdedex.infra.preferences.PushMessagePreferences
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.Conversation
import com.evdedex.messaging.model.ConversationData
import com.evdedex.messaging.model.ConversationUtils

private const val TAG = "InitialMessageUtils"

/**
 * umsConversations is the server list and is always consulted; incaConversations may be null, and
 * null is treated the same as an empty list.
 */
fun Messaging.showInitialMessageIfNeeded(umsConversations: List<ConversationData>, incaConversations: List<ConversationData>?) {
    val hasOpenConversation = umsConversations.any { it.state == ConversationState.OPEN }

    if (hasOpenConversation) {
        LPLog.d(TAG, "Consumer has an active conversation. Skipping adding proactive/welcome message")
        return
    }

    // Open conversation stored locally that may not be synced with the server yet
    val nonSyncedConversation: Conversation? = amsConversations
        ?.getActiveConversation(activeBrandId)
        ?.executeSynchronously().takeIf { it?.state == ConversationState.OPEN }

    // Example: if local conversation c1 is OPEN and the UMS list has c1 as CLOSE, this is true and
    // the local copy counts as stale. If neither list mentions c1, it is still treated as open and
    // the method returns.
    val isClosedInUMS = umsConversations.any { it.conversationId == nonSyncedConversation?.conversationId && it.state != ConversationState.OPEN }
    val isClosedInInca = incaConversations?.any { it.conversationId == nonSyncedConversation?.conversationId && it.state != ConversationState.OPEN } == true

    // All three checks are needed: a local OPEN conversation blocks the message only while neither
    // server list reports it as closed.
    if (nonSyncedConversation != null && !isClosedInUMS && !isClosedInInca) {
        LPLog.d(TAG, "Consumer has an active conversation locally. Skipping adding proactive/welcome message")
        return
    }

    if (conversationViewParams.historyConversationsStateToDisplay == LPConversationsHistoryStateToDisplay.CLOSE) {
        LPLog.d(TAG, "Conversation params filtering is set to closed conversation. Skipping adding proactive/welcome message")
        return
    }

    val conversationsRepository = amsConversations
    if (conversationsRepository == null) {
        LPLog.d(TAG, "Ams conversation is null")
        return
    }

    // If welcomeMessageManager or the brand's welcome message is null, nothing is shown at all,
    // including a proactive message.
    welcomeMessageManager?.getWelcomeMessage(activeBrandId)?.let { welcomeMessage ->

        val pushMessageId = retrieveProactiveMessageIdToShow()
        // The first-conversation branch relies on this: both lists must be empty, and no stored
        // history may exist for the consumer.
        val hasConversation = umsConversations.isNotEmpty() || incaConversations?.isNotEmpty() == true

        // The order of the branches matters: a proactive id wins over an every-conversation
        // welcome message, which wins over the first-conversation check.
        ConversationUtils(this).let { utils ->
            when {
                pushMessageId != null -> {
                    LPLog.d(TAG, "Showing proactive message")
                    utils.displayOutboundCampaignMessage(activeBrandId, pushMessageId)
                }

                welcomeMessage.isForEveryConversation() -> {
                    LPLog.d(TAG, "Showing welcome message for each conversation")
                    withHistoryClearenceFlag { utils.addWelcomeMessageRequest(activeBrandId) }
                }

                !hasConversation && !conversationsRepository.isHistoryExistForConsumer(activeBrandId) -> {
                    LPLog.d(TAG, "Showing welcome message for the first conversation")
                    withHistoryClearenceFlag { utils.addWelcomeMessageRequest(activeBrandId) }
                }

                else -> {
                    LPLog.d(TAG, "Skipping showing message")
                }
            }
        }
    }
}

/**
 * Inline, so block runs in place. It is skipped only when the brand's clear-history flag is set
 * and lp_hide_welcome_message_on_clear_history is enabled; otherwise it runs.
 */
private inline fun Messaging.withHistoryClearenceFlag(block: () -> Unit) {
    when {
        !getClearHistoryFlag(activeBrandId) -> {
            LPLog.d(TAG, "History is not cleared. Showing welcome message")
            block()
        }

        !Configuration.getBoolean(R.bool.lp_hide_welcome_message_on_clear_history) -> {
            LPLog.d(TAG, "lp_hide_welcome_message_on_clear_history is not enabled. Showing welcome message")
            block()
        }

        else -> {
            LPLog.d(TAG, "History is cleare and lp_hide_welcome_message_on_clear_history. Skipping welcome message")
        }
    }
}

private fun LPWelcomeMessage.isForEveryConversation() = messageFrequency == LPWelcomeMessage.MessageFrequency.EVERY_CONVERSATION

/**
 * A clicked notification id is returned even when show_outbound_in_app_message is off. That
 * setting only gates falling back to the brand's latest notification.
 */
private fun Messaging.getProactiveMessageId(): String? {
    return when {
        PushMessagePreferences.isPushNotificationClicked -> {
            PushMessagePreferences.clickedNotificationId
        }

        Configuration.getBoolean(R.bool.show_outbound_in_app_message) -> {
            PushMessagePreferences.getLatestNotificationIdForBrand(activeBrandId)
        }

        else -> null
    }
}

/**
 * Returns the id only if the cached message exists, has not expired and has a known type other
 * than REGULAR. Every other case logs the reason and returns null.
 */
private fun Messaging.retrieveProactiveMessageIdToShow(): String? {
    val pushMessageId = getProactiveMessageId()

    when {
        pushMessageId.isNullOrBlank() -> {
            LPLog.d(TAG, "No clicked proactive message found.")
            return null
        }
        else -> {
            val message = PushMessagePreferences.getCachedPushMessage(pushMessageId, activeBrandId)
            when {
                message == null -> {
                    LPLog.d(TAG, "No push message found for id $pushMessageId")
                    return null
                }

                // Notification is expired.
                message.isExpired() -> {
                    LPLog.d(TAG, "Requested proactive for id $pushMessageId is expired")
                    return null
                }

                else -> {
                    when (message.notificationType) {
                        null -> {
                            LPLog.d(TAG, "Can't define message type for required push message id: $pushMessageId. Skipping showing proactive message")
                            return null
                        }

                        NotificationType.REGULAR -> {
                            LPLog.d(TAG, "Clicked push notification is a regular one. Skipping showing proactive message")
                            return null
                        }

                        else -> {
                            return pushMessageId
                        }
                    }
                }
            }
        }
    }
}
