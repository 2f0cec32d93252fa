/*
 * Tests the per-brand welcome message store and how the manager chooses which message to serve.
 * The first test stores a message with options and a frequency through the static
 * setWelcomeMessage and reads it back per brand. It then checks that a manager instance prefers a
 * monitoring-supplied message only while monitoring is flagged initialized, and that storing null
 * empties the store. The second test registers a broadcast receiver for one brand and checks that
 * requestNewWelcomeMessage is answered only after the configured delay, with cancelTimeoutTasks
 * dropping requests already pending. Infra is initialized before each test, and the monitoring
 * fields the tests change are reset after each.
 */
package com.evdedex.infra

import android.content.Context
import android.os.Looper
import com.evdedex.infra.model.LPWelcomeMessage
import com.evdedex.infra.model.LPWelcomeMessage.MessageFrequency.EVERY_CONVERSATION
import com.evdedex.infra.model.LPWelcomeMessage.MessageFrequency.FIRST_TIME_CONVERSATION
import com.evdedex.infra.model.MessageOption
import com.evdedex.infra.model.MessageOptionStyle
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.wm.WelcomeMessageBroadcastReceiver
import com.evdedex.messaging.wm.WelcomeMessageBroadcastReceiver.Companion.registerWelcomeMessageActions
import com.evdedex.messaging.wm.WelcomeMessageEventListener
import com.evdedex.messaging.wm.WelcomeMessageManager
import com.evdedex.monitoring.MonitoringFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Job 3: WelcomeMessageManager over the welcome message store.
 */
@RunWith(RobolectricTestRunner::class)
class WelcomeMessageManagerTest {

    /**
     * Robolectric's application context, used both for the store and for the broadcasts.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Infra.instance.init(context)
    }

    @After
    fun tearDown() {
        // MonitoringFactory.monitoring is shared across tests; if both fields were left set, a
        // later test would be served the campaign message instead of the stored one.
        MonitoringFactory.monitoring.initialized = false
        MonitoringFactory.monitoring.welcomeMessageMap = null
    }

    @Test
    fun welcomeMessageRoundTripsWithOptionsAndFrequency() {
        // Only the first option carries metadata, so the check that it survives storage has a
        // non-empty JSON array to compare.
        val metadata = JSONArray().put(JSONObject().put("type", "ExternalId").put("id", "yes-1"))
        val message = LPWelcomeMessage("Hi, what brings you here?").apply {
            // The second option has empty metadata and a null style, covering the case where no
            // style is stored.
            messageOptions = listOf(
                MessageOption("Billing", "billing", metadata, MessageOptionStyle(bold = true, color = "#112233", borderRadius = 8)),
                MessageOption("Other", "other", JSONArray(), null)
            )
            messageFrequency = EVERY_CONVERSATION
        }
        // Stored for "brand1" only; a read for "brand2" below returns null.
        WelcomeMessageManager.setWelcomeMessage(context, "brand1", message)

        // The not-null assertion is needed because a brand with nothing stored reads as null.
        val stored = WelcomeMessageManager.getWelcomeMessage(context, "brand1")!!
        assertEquals("Hi, what brings you here?", stored.welcomeMessage)
        assertEquals(EVERY_CONVERSATION, stored.messageFrequency)
        assertEquals(listOf("Billing", "Other"), stored.messageOptions.map { it.displayText })
        assertEquals(listOf("billing", "other"), stored.messageOptions.map { it.value })
        assertEquals(metadata.toString(), stored.messageOptions[0].metadata.toString())
        // MessageOptionStyle is compared with equals, so bold, color and borderRadius must all
        // survive storage.
        assertEquals(MessageOptionStyle(bold = true, color = "#112233", borderRadius = 8), stored.messageOptions[0].style)
        assertNull(stored.messageOptions[1].style)
        assertNull(WelcomeMessageManager.getWelcomeMessage(context, "brand2"))

        // the manager serves the stored message, unless monitoring, once initialized, has one
        val manager = WelcomeMessageManager.newInstance(MessagingFactory.getInstance().controller)
        assertEquals("Hi, what brings you here?", manager.getWelcomeMessage("brand1").welcomeMessage)
        // Setting the map alone changes nothing: while initialized is false, the manager keeps
        // serving the stored message.
        MonitoringFactory.monitoring.welcomeMessageMap = mapOf("brand1" to LPWelcomeMessage("From a campaign"))
        assertEquals("Hi, what brings you here?", manager.getWelcomeMessage("brand1").welcomeMessage)
        MonitoringFactory.monitoring.initialized = true
        // Once initialized is true, monitoring's entry for the brand is served.
        assertEquals("From a campaign", manager.getWelcomeMessage("brand1").welcomeMessage)
        // The frequency now follows the monitoring message, which was built without one, so it
        // reads FIRST_TIME_CONVERSATION and not the stored EVERY_CONVERSATION.
        assertEquals(FIRST_TIME_CONVERSATION, manager.getWelcomeMessageFrequency("brand1"))
        // Reset here so that the check below reads the store itself rather than the monitoring
        // map.
        MonitoringFactory.monitoring.initialized = false

        // a null message clears the store of every brand
        WelcomeMessageManager.setWelcomeMessage(context, "brand2", null)
        // The null was written under "brand2", yet "brand1" reads as null afterwards.
        assertNull(WelcomeMessageManager.getWelcomeMessage(context, "brand1"))
    }

    @Test
    fun requestedWelcomeMessageIsAnsweredAfterTheDelayUnlessCancelled() {
        val events = mutableListOf<String>()
        // The listener collects each event string the receiver passes on. The receiver is
        // registered for "brand1" only.
        val receiver = WelcomeMessageBroadcastReceiver.createReceiver(object : WelcomeMessageEventListener {
            override fun onEventReceived(event: String) {
                events += event
            }
        })
        receiver.registerWelcomeMessageActions(context, "brand1")
        val manager = WelcomeMessageManager.newInstance(MessagingFactory.getInstance().controller)

        // lp_welcome_message_delay_in_seconds is 1
        manager.requestNewWelcomeMessage("brand1")
        // cancelTimeoutTasks drops both pending requests, so only the third request, made after
        // it, can still fire.
        manager.requestNewWelcomeMessage("brand1")
        manager.cancelTimeoutTasks()
        manager.requestNewWelcomeMessage("brand1")
        // 300 ms is under the one-second delay, so idling the main looper here must deliver
        // nothing yet.
        Thread.sleep(300)
        // Robolectric runs main-looper work only when the looper is idled, so each sleep is
        // followed by an idle.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(events.isEmpty())

        // About 1800 ms have now passed, well beyond the delay. Exactly one event is expected,
        // which shows the two cancelled requests never fire.
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("welcome.message.responsebrand1"), events)
        manager.dispose()
    }
}
