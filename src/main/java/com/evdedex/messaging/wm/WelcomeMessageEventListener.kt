/*
 * Callback that receives the action of each welcome message broadcast.
 */
package com.evdedex.messaging.wm

internal interface WelcomeMessageEventListener {
    fun onEventReceived(event: String)
}
