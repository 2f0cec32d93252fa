/*
 * Parses a messaging event notification by turning each entry of the body's "changes" array into a
 * ContentEventNotification. The companion supplies the type string and builds the matching handler
 * for a given Messaging instance. A missing "body" object or "changes" array makes the constructor
 * throw a JSONException from org.json.
 */
package com.evdedex.api.response.events

import com.evdedex.api.exception.BadMessageException
import com.evdedex.api.response.AbstractResponse
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.network.socket.MessagingEventNotificationHandler
import org.json.JSONObject

/**
 * MessagingEventNotification is a response used by the Messaging Service to transmit messages and events to event subscribing clients.
 * It contains the list of changes (events) of the subscribed conversation.
 */
class MessagingEventNotification(json: JSONObject) :
        AbstractResponse<ArrayList<ContentEventNotification>>(json) {

    companion object {
        val MESSAGING_EVENT_NOTIFICATION_TYPE = "ms.MessagingEventNotification"

        @JvmStatic
        fun getType(): String {
            return MESSAGING_EVENT_NOTIFICATION_TYPE
        }

        @JvmStatic
        fun getResponseHandler(messaging: Messaging): MessagingEventNotificationHandler {
            return MessagingEventNotificationHandler(messaging)
        }

    }

    val TAG = "MessagingEventNotification"
    private var changes: ArrayList<ContentEventNotification>

    init {
        val body: JSONObject = json.getJSONObject("body")
        val listOfChanges =  body.getJSONArray("changes")
        // Capacity is preset to the array length, the most entries the list can hold.
        changes = ArrayList(listOfChanges.length())

        for (i in 0 until listOfChanges.length()) {
            // An entry that throws BadMessageException is logged and skipped, so the list can be
            // shorter than the array or even empty, e.g. 3 changes with 1 bad gives 2 entries.
            try{
                changes.add(ContentEventNotification(listOfChanges.getJSONObject(i)))
            }
            catch (e : BadMessageException){
                LPMobileLog.w(TAG, "Bad message : ${e.message}")
            }
        }
    }

    override fun getBody(): ArrayList<ContentEventNotification> {
        return changes
    }


}
