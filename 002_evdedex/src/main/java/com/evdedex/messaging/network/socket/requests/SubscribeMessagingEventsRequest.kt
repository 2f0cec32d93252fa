package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.BaseAMSSocketRequest
import com.evdedex.api.request.SubscribeMessagingEvents
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager
import org.json.JSONObject

class SubscribeMessagingEventsRequest
    (
    socketUrl: String,
    val conversationId: String,
    val fromSeq: Int? = 0
) : BaseAMSSocketRequest<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest>(socketUrl) {

    private val SUBSCRIBE_MESSAGING_EVENTS_TYPE = "ms.SubscribeMessagingEvents"

    // requestId is embedded in the payload so the response can be matched back to this request.
    override fun getData(): String = SubscribeMessagingEvents(conversationId, fromSeq).toJsonString(requestId)

    override fun getRequestName(): String = SUBSCRIBE_MESSAGING_EVENTS_TYPE

    override fun getResponseHandler(): BaseResponseHandler<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest>
            = SubscribeMessagingEventsResponseHandler()

    inner class SubscribeMessagingEventsResponseHandler : BaseResponseHandler<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest>() {

        private val SUBSCRIBE_MESSAGING_EVENTS_RESPONSE_TYPE = "GenericSubscribeResponse"

        override fun getAPIResponseType(): String = SUBSCRIBE_MESSAGING_EVENTS_RESPONSE_TYPE

        // A null JSON object throws a NullPointerException here instead of yielding a Response.
        override fun parse(jsonObject: JSONObject?): SubscribeMessagingEvents.Response = SubscribeMessagingEvents.Response(jsonObject!!)

        // Always returns true, so the response counts as handled even on failure. A null response
        // or code throws here, since the !! turns it into a NullPointerException.
        override fun handle(data: SubscribeMessagingEvents.Response?): Boolean {
            // Any response code above 201 means the subscription failed
            if (data?.code!! > 201) {
                // Only the conversation id is passed on; the failing code itself is not forwarded.
                MessagingEventSubscriptionManager.onError(conversationId)
            }
            return true
        }
    }
}
