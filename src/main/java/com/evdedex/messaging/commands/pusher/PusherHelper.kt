package com.evdedex.messaging.commands.pusher

import com.evdedex.messaging.Messaging

/**
 * What the pusher service knows this app installation by, for one brand.
 */
class PusherHelper(private val brandId: String, private val controller: Messaging) {

    /** The host app's id: its package name. */
    val appId: String
        get() = controller.applicationContext.packageName
}
