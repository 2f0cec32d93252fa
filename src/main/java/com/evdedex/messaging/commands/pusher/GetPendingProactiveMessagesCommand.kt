/*
 * Builds a pusher-service URL from the brand's pusher domain, the consumer's originator id and the
 * app id. It then sends a request carrying the account token and any certificate pinning keys, and
 * parses the "messages" array of the JSON reply into proactive push messages. Each parsed message
 * is cached before the whole list reaches the callback. A missing input, a request error or a
 * parse failure goes to the callback's onError instead.
 */
package com.evdedex.messaging.commands.pusher

import com.evdedex.infra.Command
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.model.PushMessage
import com.evdedex.infra.model.types.NotificationType
import com.evdedex.infra.preferences.PushMessagePreferences
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.network.http.GetPendingProactiveMessagesRequest
import org.json.JSONObject

/**
 * Fetches the proactive messages the brand left for the consumer while the app was not running,
 * and caches each as a push message, so the conversation can show the newest one.
 */
class GetPendingProactiveMessagesCommand(
    private val controller: Messaging,
    private val brandId: String,
    private val appId: String,
    private val authParams: LPAuthenticationParams?,
    private val callback: ICallback<List<PushMessage?>?, Exception>
) : Command {

    companion object {
        private const val URL_TEMPLATE = "https://%s/api/account/%s/consumer/%s/pending-proactive-messages?appId=%s"
    }

    override fun execute() {
        val accountsController = controller.mAccountsController
        val pusherDomain = accountsController.getServiceUrl(brandId, "pusher")
        val consumerId = controller.getOriginatorId(brandId)
        val token = accountsController.getAccount(brandId)?.token
        // If any of the three is null, the command stops here and no request is sent.
        if (pusherDomain == null || consumerId == null || token == null) {
            callback.onError(Exception("Missing pusher domain, consumer id or token"))
            return
        }
        // The arguments fill the four %s in order: pusher host, brand id, consumer id, app id.
        val url = String.format(URL_TEMPLATE, pusherDomain, brandId, consumerId, appId)
        GetPendingProactiveMessagesRequest(url, token, authParams?.certificatePinningKeys, object : ICallback<String, Exception> {
            override fun onSuccess(value: String?) {
                try {
                    // A null body throws here and, like a missing "messages" key, lands in the
                    // catch below.
                    val array = JSONObject(value!!).getJSONArray("messages")
                    val messages = (0 until array.length()).map {
                        PushMessage.fromJson(array.getJSONObject(it), NotificationType.PROACTIVE)
                    }
                    // The messages are cached before the callback runs, so its listeners find
                    // every message already stored.
                    messages.forEach { PushMessagePreferences.cachePushMessage(it) }
                    callback.onSuccess(messages)
                } catch (e: Exception) {
                    callback.onError(e)
                }
            }

            override fun onError(exception: Exception?) {
                callback.onError(exception)
            }
        }).execute()
    }
}
