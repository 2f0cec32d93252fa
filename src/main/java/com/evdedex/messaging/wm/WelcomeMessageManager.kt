/*
 * Keeps one welcome message per brand in SharedPreferences as a JSON string, plus its frequency
 * ordinal as a separate int, each under a fixed key prefix followed by the brand id. The static
 * companion functions write and read that stored copy from any Context. Instance getters resolve
 * the effective message in a fixed order: the monitoring map when monitoring is initialized, then
 * the stored JSON, then the default provider. Requests for a new message run a task on a
 * single-thread scheduled executor, which calls the response sender after the configured delay.
 * Futures of delayed tasks are kept so that cancelTimeoutTasks can stop them, and dispose shuts
 * the executor down.
 */
package com.evdedex.messaging.wm

import android.content.Context
import android.content.SharedPreferences
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.messaging.R
import com.evdedex.infra.model.LPWelcomeMessage
import com.evdedex.messaging.Messaging
import com.evdedex.monitoring.MonitoringFactory
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * This manager is responsible for updating the SDK when a Welcome Message is changed.
 * It saves the welcome message to the SharedPreferences and handles scheduling welcome message update requests,
 * after a configurable timeout.
 */
class WelcomeMessageManager private constructor(
    private val sharedPreferences: SharedPreferences,
    private val responseSender: (brandId: String) -> Unit,
    private val defaultWelcomeMessageProvider: () -> LPWelcomeMessage,
    private val timeOutProvider: () -> Long
) {

    companion object {
        private val KEY_DYNAMIC_WELCOME_MESSAGE = "welcome.message"
        private val KEY_DYNAMIC_WELCOME_MESSAGE_FREQUENCY = "welcome.message.frequency"

        private val JSON_KEY_WELCOME_MESSAGE_CONTENT = "content"
        private val JSON_KEY_WELCOME_MESSAGE_ACTIONS = "actions"
        private val JSON_KEY_WELCOME_MESSAGE_FREQUENCY = "frequency"

        /**
         * Falls back to the string resource when the configured text is null or blank, so a
         * message of "  " is replaced by the resource text.
         */
        private fun getDefaultWelcomeMessage(messaging: Messaging): LPWelcomeMessage {
            val welcomeMessage = messaging.conversationViewParams.lpWelcomeMessage
            return if (welcomeMessage.welcomeMessage.isNullOrBlank()) {
                LPWelcomeMessage(messaging.applicationContext.getString(R.string.lp_first_message))
            } else {
                welcomeMessage
            }
        }

        /**
         * The frequency is written twice, inside the JSON and as its own int, so
         * getWelcomeMessageFrequency can read it with getInt without parsing. commit() writes
         * synchronously, so the values are stored before this returns.
         */
        private fun setWelcomeMessage(
            preferences: SharedPreferences,
            brandId: String,
            welcomeMessage: LPWelcomeMessage
        ) {
            val json = JSONObject().apply {
                put(JSON_KEY_WELCOME_MESSAGE_CONTENT, welcomeMessage.welcomeMessage)
                put(JSON_KEY_WELCOME_MESSAGE_ACTIONS, welcomeMessage.messageOptions.serialize())
                put(JSON_KEY_WELCOME_MESSAGE_FREQUENCY, welcomeMessage.messageFrequency.ordinal)
            }
            preferences.edit()
                .putString(KEY_DYNAMIC_WELCOME_MESSAGE + brandId, json.toString())
                .putInt(KEY_DYNAMIC_WELCOME_MESSAGE_FREQUENCY + brandId, welcomeMessage.messageFrequency.ordinal)
                .commit()
        }

        /**
         * Missing fields get defaults. Content becomes an empty string, frequency becomes
         * FIRST_TIME_CONVERSATION, and a missing actions array becomes an empty list.
         */
        private fun createWelcomeMessageFromJson(content: String): LPWelcomeMessage {
            val json = JSONObject(content)
            val welcomeMessage = LPWelcomeMessage(json.optString(JSON_KEY_WELCOME_MESSAGE_CONTENT))
            val frequency = json.optInt(JSON_KEY_WELCOME_MESSAGE_FREQUENCY, LPWelcomeMessage.MessageFrequency.FIRST_TIME_CONVERSATION.ordinal)
            welcomeMessage.messageFrequency = LPWelcomeMessage.MessageFrequency.fromOrdinal(frequency)
            welcomeMessage.messageOptions = json.optJSONArray(JSON_KEY_WELCOME_MESSAGE_ACTIONS)?.toMessageOptions() ?: emptyList()
            return welcomeMessage
        }

        /**
         * Creates a new instance of this class.
         * The default welcome message is taken from the conversation view params, falling back to the
         * R.string.lp_first_message string resource.
         * The timeout is taken from the R.integer.lp_welcome_message_delay_in_seconds resource (in seconds).
         */
        @JvmStatic
        fun newInstance(messaging: Messaging): WelcomeMessageManager {
            val context = messaging.applicationContext
            // The sender appends the brand id to the action constant, so each brand gets its own
            // broadcast action. The timeout lambda is read again on every request rather than once
            // here.
            return WelcomeMessageManager(
                context.getWelcomeMessagePreferences(),
                { brandId -> with(WelcomeMessageBroadcastReceiver) { context.sendWelcomeMessageEvent(ACTION_WELCOME_MESSAGE_RESPONSE + brandId) } },
                { getDefaultWelcomeMessage(messaging) },
                { Configuration.getInteger(R.integer.lp_welcome_message_delay_in_seconds).toLong() })
        }

        @JvmStatic
        fun setWelcomeMessage(context: Context, brandId: String, welcomeMessage: LPWelcomeMessage?) {
            val preferences = context.applicationContext.getWelcomeMessagePreferences()
            // A null message clears the whole preferences file, which removes the stored data of
            // every brand, not only brandId.
            if (welcomeMessage == null) {
                preferences.edit().clear().commit()
            } else {
                setWelcomeMessage(preferences, brandId, welcomeMessage)
            }
        }

        @JvmStatic
        fun getWelcomeMessage(context: Context, brandId: String): LPWelcomeMessage? {
            val preferences = context.applicationContext.getWelcomeMessagePreferences()
            // An absent or blank entry yields null here, unlike the instance getWelcomeMessage,
            // which returns the default.
            val content = preferences.getString(KEY_DYNAMIC_WELCOME_MESSAGE + brandId, "")
            return if (content.isNullOrBlank()) {
                null
            } else {
                createWelcomeMessageFromJson(content)
            }
        }
    }

    //
    // Timeout handling
    //

    private val requestsExecutor = Executors.newSingleThreadScheduledExecutor()
    private val pendingRequests = ArrayList<ScheduledFuture<*>>()

    /**
     * Synchronized together with cancelTimeoutTasks, so a future is never added to pendingRequests
     * while that list is being iterated and cleared.
     */
    @Synchronized
    fun requestNewWelcomeMessage(brandId: String) {
        val timeout = timeOutProvider()
        val task = NotifierTask(brandId, responseSender)
        // A timeout of 0 or less runs the task at once and does not track it, so it cannot be
        // cancelled. A timeout of 5 schedules the task 5 seconds later and records its future.
        if (timeout <= 0) {
            requestsExecutor.execute(task)
        } else {
            pendingRequests += requestsExecutor.schedule(task, timeout, TimeUnit.SECONDS)
        }
    }

    /**
     * Cancel any timeout task left in the executor so they won't execute.
     */
    @Synchronized
    fun cancelTimeoutTasks() {
        for (task in pendingRequests) {
            // Finished or already cancelled futures are skipped. cancel(true) may interrupt a task
            // that is running.
            if (!task.isCancelled && !task.isDone) {
                task.cancel(true)
            }
        }
        // Futures leave the list only here, so it keeps growing until this method is called.
        pendingRequests.clear()
    }

    /**
     * Clears the stored data of all brands, not only one.
     */
    fun clearWelcomeMessage() {
        sharedPreferences.edit()
            .clear()
            .commit()
    }

    fun getWelcomeMessageFrequency(brandId: String): LPWelcomeMessage.MessageFrequency {
        // A monitoring entry for the brand takes precedence over anything stored.
        MonitoringFactory.monitoring.takeIf { it.initialized }?.welcomeMessageMap?.let {
            it[brandId]?.let {
                return it.messageFrequency
            }
        }

        val defaultWM: LPWelcomeMessage = defaultWelcomeMessageProvider()
        // -1 marks an absent value. Only ordinals 0 and 1 are accepted, so -1 or 7 falls through
        // to the default message's frequency.
        val idx: Int = sharedPreferences.getInt(KEY_DYNAMIC_WELCOME_MESSAGE_FREQUENCY + brandId, -1)
        if (idx in 0..1) {
            return LPWelcomeMessage.MessageFrequency.fromOrdinal(idx)
        }
        return defaultWM.messageFrequency
    }

    /**
     * Return the welcome message set through monitoring, the current stored welcome message,
     * or the default one if none such exists.
     */
    fun getWelcomeMessage(brandId: String): LPWelcomeMessage {
        MonitoringFactory.monitoring.takeIf { it.initialized }?.welcomeMessageMap?.let {
            it[brandId]?.let {
                return it
            }
        }

        val content = sharedPreferences.getString(KEY_DYNAMIC_WELCOME_MESSAGE + brandId, "")
        return when {
            content.isNullOrBlank() -> defaultWelcomeMessageProvider()
            else -> createWelcomeMessageFromJson(content).takeUnless { it.welcomeMessage.isNullOrBlank() } ?: defaultWelcomeMessageProvider()
        }
    }

    fun dispose() {
        // After shutdown, any later requestNewWelcomeMessage call is rejected by the executor with
        // RejectedExecutionException.
        requestsExecutor.shutdown()
    }

    /**
     * Holds the brand id so the sender is called with it on the executor thread.
     */
    private class NotifierTask(private val brandId: String, private val intentSender: (brandId: String) -> Unit) : Runnable {
        override fun run() {
            intentSender(brandId)
        }
    }
}
