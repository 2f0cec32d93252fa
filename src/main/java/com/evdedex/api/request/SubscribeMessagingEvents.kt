/*
 * Builds the socket request that subscribes to one conversation's messaging events, writing the
 * dialog id and, when present, a starting sequence into the request body. Its nested Response has
 * no body.
 */
package com.evdedex.api.request

import com.evdedex.api.response.AbstractResponse
import org.json.JSONObject

/**
 * Description: Subscribing request MessagingEvents requests for particular dialogID
 */

class SubscribeMessagingEvents(val convId: String, val fromSeq: Int? = 0) : AbstractRequest() {

    private val requestType = "ms.SubscribeMessagingEvents"

    var dialogId: String = convId
        private set

    /**
     * Lets the dialog id differ from the conversation id, which the primary constructor uses for
     * both.
     */
    constructor(convId: String, dialogId: String, fromSeq: Int?) : this(convId, fromSeq) {
        this.dialogId = dialogId
    }

    override fun getMessageType(): String {
        return requestType
    }

    override fun toJson(json: JSONObject?) {

        body?.put("dialogId", dialogId)
        // fromSeq defaults to 0, so it is sent unless a caller passes null explicitly.
        if (fromSeq != null)
            body?.put("fromSeq", fromSeq)

        json?.put("body", body)
    }

    class Response(var json: JSONObject) : AbstractResponse<Any>(json) {

        override fun getBody() {}

    }
}
