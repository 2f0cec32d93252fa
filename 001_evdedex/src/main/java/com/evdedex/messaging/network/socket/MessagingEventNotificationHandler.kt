package com.evdedex.messaging.network.socket

import android.os.Bundle
import android.webkit.URLUtil

import com.evdedex.api.response.events.ContentEventNotification
import com.evdedex.api.response.events.MessagingEventNotification
import com.evdedex.api.response.model.Event
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.model.types.ChatState
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.infra.network.socket.BaseSocketRequest
import com.evdedex.infra.utils.LocalBroadcast
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager
import com.evdedex.messaging.model.Dialog

import org.json.JSONException
import org.json.JSONObject

/**
 * Handles [MessagingEventNotification] received from the server.
 */
internal class MessagingEventNotificationHandler(internal var mController: Messaging) :
    BaseResponseHandler<MessagingEventNotification, BaseSocketRequest<*, *>>() {

    override fun getAPIResponseType(): String {
        return "ms.MessagingEventNotification"
    }

    /**
     * Returns null instead of throwing when the JSON cannot be parsed; the error is only logged.
     */
    override fun parse(jsonObject: JSONObject): MessagingEventNotification? {
        var responseBody: MessagingEventNotification? = null
        try {
            responseBody = MessagingEventNotification(jsonObject)
        } catch (e: JSONException) {
            LPMobileLog.e(TAG, e.message)
        }

        return responseBody
    }

    /**
     * Returns true for every notification, including an empty body and failed saves, so the
     * message is always treated as handled.
     */
    override fun handle(event: MessagingEventNotification): Boolean {
        if (event.body.isEmpty()) {
            return true
        }

        // all events in the notification belong to the dialog of the first one
        val dialogId = (event.body.get(0) as ContentEventNotification).dialogId

        /** Notify the [MessagingEventSubscriptionManager] that an event arrived
         * and find out whether this is the first notification for the dialog
         */
        var firstNotification = mController.messagingEventSubscriptionManager.onReceivedEvent(dialogId)
        // Read after onReceivedEvent so the answer reflects the event just recorded for this
        // dialog.
        val shouldUpdateUI = mController.messagingEventSubscriptionManager.shouldUpdateUI(dialogId)
        // Typing broadcasts are sent only from onSuccess, after the events are saved; a failed
        // save sends none.
        mController.amsDialogs.saveMessagesResult(dialogId, event.body, firstNotification, shouldUpdateUI, object : ICallback<Dialog, Exception> {
            override fun onSuccess(data: Dialog?) {
                // get the consumer id so that our own typing events are skipped
                val consumerId = mController.getOriginatorId(data!!.targetId)

                // loop through all received events
                var it = event.body.iterator()
                // Every item is cast to ContentEventNotification; any other event type in the body
                // throws ClassCastException here.
                while (it.hasNext()) {
                    val item = it.next() as ContentEventNotification
                    LPMobileLog.d(TAG, "saving message in dialog $dialogId")

                    val type = item.event.type
                    val originatorId = item.originatorId

                    // Events without a type are skipped rather than failing the whole batch.
                    if (type == null) {
                        continue
                    }

                    when (type) {
                        Event.Types.ChatStateEvent -> {
                            // handle typing state from the agent
                            if (originatorId != consumerId) {
                                // Any chat state other than COMPOSING, including null, is reported
                                // as not typing.
                                val isTyping = item.event.chatState === ChatState.COMPOSING
                                val agentTypingLocalBroadcast = Bundle()
                                agentTypingLocalBroadcast.putBoolean(AGENT_TYPING_ACTION_IS_TYPING_EXTRA, isTyping)
                                agentTypingLocalBroadcast.putString(ORIGINATOR_ID_EXTRA, originatorId)

                                // Listeners receive two extras:
                                // AGENT_TYPING_ACTION_IS_TYPING_EXTRA and ORIGINATOR_ID_EXTRA.
                                LocalBroadcast.sendBroadcast(
                                    AGENT_TYPING_ACTION,
                                    agentTypingLocalBroadcast
                                )

                                mController.mEventsProxy.onAgentTyping(isTyping)
                            }
                        }
                        else -> {
                        }
                    }
                }
            }

            override fun onError(error: Exception?) {

            }
        })

        return true
    }

    fun extractLinks(text: String): Array<String> {
        val links = ArrayList<String>()
        // Leading whitespace yields an empty first token; it is dropped by the URL check, not by
        // dropLastWhile.
        val words =
            text.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (word in words) {
            if (URLUtil.isValidUrl(word)) {
                links.add(word)
            }
        }
        return links.toTypedArray()
    }

    companion object {
        private const val TAG = "MsgingEventNotifHandler"

        // Local broadcast sent when the agent's typing state changes
        const val AGENT_TYPING_ACTION = "agent_typing"
        const val ORIGINATOR_ID_EXTRA = "originator_id"
        const val AGENT_TYPING_ACTION_IS_TYPING_EXTRA = "is_typing"
    }

}
