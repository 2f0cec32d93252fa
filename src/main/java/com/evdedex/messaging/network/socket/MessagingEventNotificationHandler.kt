/*
 * Receives messaging event notifications from the socket. parse builds the notification from JSON,
 * and handle saves its changes through amsConversations. On a successful save, handle broadcasts
 * agent typing state for each chat-state change from someone other than the consumer. The
 * first-event and UI-update flags come from the subscription manager, keyed by the first change's
 * dialog id.
 */
package com.evdedex.messaging.network.socket

import android.os.Bundle
import android.webkit.URLUtil
import com.evdedex.api.response.events.MessagingEventNotification
import com.evdedex.api.response.model.Event
import com.evdedex.infra.ICallback
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.model.types.ChatState
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.infra.network.socket.BaseSocketRequest
import com.evdedex.infra.utils.LocalBroadcast
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.Conversation
import org.json.JSONException
import org.json.JSONObject

/**
 * A response handler for messaging event request.
 */
class MessagingEventNotificationHandler(internal var mController: Messaging) : BaseResponseHandler<MessagingEventNotification, BaseSocketRequest<*, *>>() {

    val TAG = "MessagingEvent"

    companion object {
        private val CLASS_TAG = MessagingEventNotificationHandler::class.java.simpleName
        val AGENT_TYPING_ACTION = "agent_typing"
        val AGENT_TYPING_ACTION_IS_TYPING_EXTRA = "is_typing"
        val ORIGINATOR_ID_EXTRA = "originator_id"
    }


    /**
     * Must equal MessagingEventNotification's type string for notifications to be routed here.
     */
    override fun getAPIResponseType(): String {
        return "ms.MessagingEventNotification"
    }

    /**
     * A JSONException is logged and null is returned, which handle then accepts as handled.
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

    override fun handle(event: MessagingEventNotification?): Boolean {

        // Nothing to save (or a notification parse gave up on), yet the event counts as handled;
        // the first-event flags stay untouched, so no completion broadcast is sent.
        if (event == null || event.body.isEmpty()) {
            return true
        }

        // All changes belong to the same conversation, so the conversation id is taken from the first change
        val conversationDialogID = event.body[0].dialogId
        // This is true only for the first notification since subscribing, and that call also sends
        // the completion broadcast.
        val isFirstNotification = mController.messagingEventSubscriptionManager.onReceivedEvent(conversationDialogID)
        // Called after onReceivedEvent on every notification, so only the first one can carry a
        // false update flag.
        val updateUi = mController.messagingEventSubscriptionManager.shouldUpdateUI(conversationDialogID)

        mController.amsConversations.saveMessagesResult(conversationDialogID, event.body, isFirstNotification, updateUi,
                object : ICallback<Conversation, Exception> {
                    override fun onSuccess(conversation: Conversation?) {
                        // The consumer id lets typing events sent by the consumer itself be told
                        // apart from other originators.
                        val consumerId = mController.getOriginatorId(conversation!!.targetId)
                        for (notification in event.body) {
                            LPMobileLog.d(TAG, "saving message in conversation $conversationDialogID")

                            val eventType: Event.Types? =  notification.event.type
                            val originatorId = notification.originatorId

                            // Changes with no event type are skipped, and any type other than a
                            // chat state is ignored.
                            eventType?.let {
                                when (it) {
                                    Event.Types.ChatStateEvent -> {
                                        if (originatorId != consumerId) {
                                            // A null chat state, or any state besides COMPOSING
                                            // and ACTIVE, leaves this false, so a "not typing"
                                            // broadcast is still sent.
                                            var isTyping = false

                                            notification.event.chatState?.let {

                                                when (it) {
                                                    ChatState.COMPOSING -> {
                                                        isTyping = true
                                                    }
                                                    ChatState.ACTIVE -> {
                                                        isTyping = false
                                                    }
                                                    else -> {}
                                                }
                                            }

                                            val agentBundle = Bundle()
                                            agentBundle.putBoolean(AGENT_TYPING_ACTION_IS_TYPING_EXTRA, isTyping)
                                            agentBundle.putString(ORIGINATOR_ID_EXTRA, originatorId)

                                            // Sent once per qualifying change in list order, so
                                            // two chat-state changes in one notification give two
                                            // broadcasts and two proxy calls.
                                            LocalBroadcast.sendBroadcast(AGENT_TYPING_ACTION, agentBundle)
                                            mController.mEventsProxy.onAgentTyping(isTyping)
                                        }
                                    }
                                    else -> {}
                                }
                            }


                        }
                    }

                    // A failed save produces no typing broadcasts, and handle has already returned
                    // true.
                    override fun onError(exception: Exception?) {
                    }
                })


        // The notification counts as handled no matter how the asynchronous save turns out.
        return true
    }

    fun extractLinks(text: String): Array<String> {
        val links = ArrayList<String>()
        val parts = text.split("\\s+".toRegex())
        for (item in parts) {
            if (URLUtil.isValidUrl(item))
                links.add(item)
        }
        return links.toTypedArray()
    }
}
