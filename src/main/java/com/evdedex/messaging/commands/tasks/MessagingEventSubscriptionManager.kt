/*
 * Tracks per-conversation subscription state so that each conversation is subscribed only once,
 * and reports the first notification for it. addSubscription records the conversation as waiting
 * (true) and sends the request. onReceivedEvent then broadcasts success under
 * MESSAGE_EVENT_COMPLETED plus the conversation id and flips the entry to false. shouldUpdateUI
 * hands out the caller's updateUI choice once and afterwards always yields true.
 */
package com.evdedex.messaging.commands.tasks

import android.os.Bundle
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.infra.utils.LocalBroadcast
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.network.socket.requests.SubscribeMessagingEventsRequest

/**
 * Manage subscription so each subscription for conversation done once
 * Save HashMap<Conversation Id, isFirstNotificationReceived> -> isFirstNotificationReceived true if first MessagingEventNotification received to clear loading progress bar
 * and false for all next notifications for this conversation
 */
class MessagingEventSubscriptionManager {

    companion object {
        @JvmStatic
        val SUCCESS = "TASK_SUCCESS"
        @JvmStatic
        val ERROR_MESSAGE = "TASK_ERROR_MESSAGE"

        @JvmStatic
        val MESSAGE_EVENT_COMPLETED = "MESSAGE_EVENT_COMPLETED"

        /**
         * Sends the same per-conversation action as a first event, but with SUCCESS false, so
         * listeners waiting on that conversation stop waiting.
         */
        fun onError(conversationId: String) {
            val data = Bundle()
            data.putBoolean(SUCCESS, false)
            LocalBroadcast.sendBroadcast(MESSAGE_EVENT_COMPLETED + conversationId, data)
        }
    }


    private val subscribedConversation = HashMap<String, Boolean>()
    private val subscribedConversationUIUpdate = HashMap<String, Boolean>()

    fun addSubscription(controller: Messaging, brandID: String, conversationId: String, fromSeq: Int = 0, updateUI: Boolean) {
        val url = controller.mAccountsController.getConnectionUrl(brandID)

        // A repeated call is ignored even with a different fromSeq or updateUI. The entry stays
        // (as false) after the first event, so resubscribing needs clearAllSubscriptions first.
        if (!subscribedConversation.containsKey(conversationId)) {
            LPMobileLog.w("SubscriptionManager", "Adding Subscribe for conversationId: $conversationId from seq: $fromSeq")
            subscribedConversation[conversationId] = true

            subscribedConversationUIUpdate[conversationId] = updateUI

            val subscribe = SubscribeMessagingEventsRequest(url, conversationId, fromSeq)
            SocketManager.getInstance().send(subscribe)
        } else {
            LPMobileLog.w("SubscriptionManager", "Adding Subscribe for conversationId: $conversationId Subscription already exists!")
        }
    }


    fun onReceivedEvent(conversationId: String): Boolean {
        // An unknown conversation yields false and sends no broadcast; a known one yields true
        // only until its first event.
        val isFirstEvent = subscribedConversation[conversationId] ?: false
        if (isFirstEvent) {
            LPMobileLog.w("SubscriptionManager", "onReceivedEvent! sending intent notification received for conversationId: $conversationId")

            val data = Bundle()
            data.putBoolean(SUCCESS, true)
            LocalBroadcast.sendBroadcast(MESSAGE_EVENT_COMPLETED + conversationId, data)


            subscribedConversation[conversationId] = false
        }
        return isFirstEvent
    }

    /**
     * Returns the stored choice once, then true from then on. Example: subscribing with updateUI
     * false gives false, then true, true; an unknown id gives false, then true.
     */
    fun shouldUpdateUI(conversationId: String): Boolean {
        val shouldUpdate = subscribedConversationUIUpdate[conversationId]
        subscribedConversationUIUpdate[conversationId] = true
        return shouldUpdate ?: false
    }

    /**
     * Only the subscription map is cleared; UI flags remain until the next addSubscription
     * overwrites them.
     */
    fun clearAllSubscriptions() {
        subscribedConversation.clear()
    }
}
