/*
 * Handles one response to a messaging-events subscription made while offline. On success it starts
 * processing stored offline messages for the requested dialog, and on either outcome it detaches
 * itself from the request.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.api.request.SubscribeMessagingEvents
import com.evdedex.infra.database.DataBaseExecutor
import com.evdedex.infra.network.socket.ResponseCallback
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.network.socket.requests.SubscribeMessagingEventsRequest

/**
 * A subscription listener in offline mode, that will look for subscribed dialog events and then
 * initiate loading of Db messages
 */
internal class OfflineModeSubscriptionRequestCallback(private val request: SubscribeMessagingEventsRequest,
                                                      private val controller: Messaging,
                                                      private val requestedDialogId: String) : ResponseCallback<SubscribeMessagingEvents.Response> {

    override fun onSuccess(data: SubscribeMessagingEvents.Response?) {
        DataBaseExecutor.execute {
            val currentActiveDialog = controller.amsDialogs.getActiveDialog()
            // The active dialog can differ from the requested one by the time this runs, so work
            // is done only if it still matches.
            if (currentActiveDialog?.dialogId == requestedDialogId) {
                controller.offlineManager.apply {
                    this.isSubscribedToActiveDialog = true
                    this.processOfflineMessages(currentActiveDialog)
                }
            }
        }
        // Runs on the calling thread, so removal can happen before the database work above
        // finishes.
        request.removeCallback(this)
    }

    override fun onError() {
        request.removeCallback(this)
    }
}
