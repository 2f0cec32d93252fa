/*
 * Handles the server's reply to a messaging-events subscription for one dialog: a success code
 * only logs whether a subscriptionId came back, while a failure reports the dialog to
 * MessagingEventSubscriptionManager.
 */
package com.evdedex.messaging.network.socket.requests

import com.evdedex.api.request.SubscribeMessagingEvents
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.network.socket.BaseResponseHandler
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager

import org.json.JSONObject

internal class SubscribeMessagingEventsResponseHandler(private val dialogId: String) :
    BaseResponseHandler<SubscribeMessagingEvents.Response, SubscribeMessagingEventsRequest>() {

    override fun getAPIResponseType(): String {
        return SUBSCRIBE_MESSAGING_EVENTS_RESPONSE_TYPE
    }

    override fun parse(jsonObject: JSONObject?): SubscribeMessagingEvents.Response {
        // The !! makes a null input throw NullPointerException instead of producing a Response.
        return SubscribeMessagingEvents.Response(jsonObject!!)
    }

    override fun handle(data: SubscribeMessagingEvents.Response?): Boolean {
        // A missing response or any code above 201 is treated as an error
        if ((data?.code ?: 500) < 202) {
            // With a success code but no "body" object, nothing is logged and control falls
            // through to the final return true.
            data?.json?.optJSONObject("body")?.let {
                it.takeIf { it.has("subscriptionId") }?.let {
                    val subscriptionId = it.getString("subscriptionId")
                    LPMobileLog.d(TAG, "'subscriptionId' == $subscriptionId. Please review task LE-87598 !")
                    return@handle true
                } ?: let {
                    LPMobileLog.w(TAG, "'subscriptionId' doesn't exist! please review task LE-87598 !")
                    return@handle true
                }
            }
        } else {
            // This is the only path that reports a failure, using the constructor's dialogId; for
            // example, a null response or code 400 ends up here.
            MessagingEventSubscriptionManager.onError(dialogId)
        }
        // Every path returns true, whether it succeeded or failed.
        return true
    }

    companion object {
        private const val TAG = "SubMsgingEventsResponse"
        private const val SUBSCRIBE_MESSAGING_EVENTS_RESPONSE_TYPE = "GenericSubscribeResponse"
    }
}
