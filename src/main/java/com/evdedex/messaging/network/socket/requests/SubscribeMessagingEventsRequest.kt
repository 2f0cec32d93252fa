/*
 * Builds a socket request that subscribes to messaging events for one conversation and dialog,
 * sending them with a start sequence and routing replies to a handler bound to the dialog.
 */
package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.BaseAMSSocketRequest
import com.evdedex.api.request.SubscribeMessagingEvents
import com.evdedex.infra.network.socket.BaseResponseHandler

/**
 * Request subscription to specific LP messaging events
 */
class SubscribeMessagingEventsRequest(
    socketUrl: String,
    val conversationId: String,
    val dialogId: String,
    val fromSeq: Int? = 0) : BaseAMSSocketRequest<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest>(socketUrl) {

    /**
     * Reuses the conversation id as the dialog id, so both fields hold the same value.
     */
    constructor(socketUrl: String, conversationId: String, fromSeq: Int? = 0) : this(socketUrl, conversationId, conversationId, fromSeq)

    override fun getRequestName(): String {
        return SUBSCRIBE_MESSAGING_EVENTS_TYPE
    }

    override fun getResponseHandler(): BaseResponseHandler<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest> {
        return SubscribeMessagingEventsResponseHandler(dialogId)
    }

    override fun getData(): String {
        // Serializes the ids and fromSeq, which may be null, together with the inherited
        // requestId.
        return SubscribeMessagingEvents(conversationId, dialogId, fromSeq).toJsonString(requestId)
    }

    companion object {
        private const val TAG = "SubMsgingEventsRequest"
        private const val SUBSCRIBE_MESSAGING_EVENTS_TYPE = "ms.SubscribeMessagingEvents"
    }
}
