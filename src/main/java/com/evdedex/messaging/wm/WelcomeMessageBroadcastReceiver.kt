/*
 * Connects in-app welcome message broadcasts to a listener. The companion sends package-scoped
 * broadcasts and registers a receiver for a brand-specific response action plus the shared change
 * action. onReceive then hands only the action string to the WelcomeMessageEventListener. Callers
 * build the receiver with createReceiver, since the constructor is private, and then call
 * registerWelcomeMessageActions on it.
 */
package com.evdedex.messaging.wm

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import kotlin.jvm.JvmStatic

internal class WelcomeMessageBroadcastReceiver private constructor(
    private val listener: WelcomeMessageEventListener
) : BroadcastReceiver() {
    companion object {
        private const val PERMISSION_WELCOME_MESSAGE_ACTIONS = "com.evdedex.permission.WELCOME_MESSAGE_ACTIONS"

        /**
         * Extra name under which sendWelcomeMessageEvent stores the changed key.
         */
        private const val KEY_CHANGED_VALUE_NAME = "value"

        // Broadcast when a stored welcome message value changes
        const val ACTION_WELCOME_MESSAGE_CHANGED = "action.welcome.message.changed"

        // Prefix of the per-brand response action
        const val ACTION_WELCOME_MESSAGE_RESPONSE = "welcome.message.response"

        /**
         * Targets only this app's package, and adds the key extra only when key is non-null.
         */
        internal fun Context.sendWelcomeMessageEvent(action: String, key: String? = null) {
            Intent(action)
                .setPackage(packageName)
                .also { intent -> key?.let {intent.putExtra(KEY_CHANGED_VALUE_NAME, it) } }
                .also { intent -> sendBroadcast(intent) }
        }

        /**
         * The brand id is appended with no separator, so brandId "A" gives the action
         * "welcome.message.responseA".
         */
        private fun intentFilterOf(brandId: String): IntentFilter =
            IntentFilter("${ACTION_WELCOME_MESSAGE_RESPONSE}$brandId").apply {
                addAction(ACTION_WELCOME_MESSAGE_CHANGED)
            }

        @JvmStatic
        fun createReceiver(listener: WelcomeMessageEventListener): BroadcastReceiver =
            WelcomeMessageBroadcastReceiver(listener)

        @Suppress("unused")
        @SuppressLint("UnspecifiedRegisterReceiverFlag")
        @JvmStatic
        fun BroadcastReceiver.registerWelcomeMessageActions(context: Context, brandId: String) {
            context.run {
                // Only senders holding this permission reach the receiver; its name is the package
                // name, a dot, then the constant.
                val currentPermission = "$packageName.$PERMISSION_WELCOME_MESSAGE_ACTIONS"
                // From API 33 the receiver is registered as not exported; older versions use the
                // overload without flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(
                        this@registerWelcomeMessageActions,
                        intentFilterOf(brandId),
                        currentPermission,
                        null,
                        Context.RECEIVER_NOT_EXPORTED
                    )
                } else {
                    registerReceiver(
                        this@registerWelcomeMessageActions,
                        intentFilterOf(brandId),
                        currentPermission,
                        null
                    )
                }
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent or action is ignored, and extras such as the changed key are not passed
        // on.
        intent?.action?.let {
            listener.onEventReceived(it)
        }
    }
}
