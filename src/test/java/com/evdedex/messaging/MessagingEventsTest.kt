package com.evdedex.messaging

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evdedex.api.EvdeDexCallback
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.messaging.commands.tasks.MessagingEventSubscriptionManager
import com.evdedex.messaging.network.socket.MessagingEventNotificationHandler
import com.evdedex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Job 7: messaging events of a subscribed dialog, pushed by the stub, stored and broadcast. */
@RunWith(RobolectricTestRunner::class)
class MessagingEventsTest {

    private val brandId = "brand-events"
    private val events = LinkedBlockingQueue<String>()
    private val broadcasts = CopyOnWriteArrayList<Intent>()

    private fun next(): String = events.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no event in 15 s")

    /** Waits (running the main looper, where receivers run) until the condition holds. */
    private fun <T> waitFor(what: String, value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun broadcast(action: String, index: Int = 0): Intent =
        waitFor(action) { broadcasts.filter { it.action == action }.getOrNull(index) }

    private fun listen(vararg actions: String) {
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        RuntimeEnvironment.getApplication().registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                broadcasts += intent
            }
        }, filter)
    }

    private fun connect(stub: StubServer): Messaging {
        stub.useAsJvmTrustStore()
        stub.addBrand(brandId)
        LptagEnvironment.setLptagDomain(stub.domain())
        val messaging = MessagingFactory.getInstance().controller
        messaging.init(RuntimeEnvironment.getApplication())
        messaging.setCallback(object : EvdeDexCallback {
            override fun onConversationStarted(convData: LPConversationData?) {}
            override fun onConversationResolved(convData: LPConversationData?) {}
            override fun onConversationMarkedAsUrgent() {}
            override fun onConversationMarkedAsNormal() {}
            override fun onOfflineHoursChanges(isOfflineHoursOn: Boolean) {}
            override fun onAgentTyping(isTyping: Boolean) { events.add("typing $isTyping") }
            override fun onTaskError(type: TaskType?, lpError: LpError?, message: String?) { events.add("error $type") }
            override fun onSocketTaskError(type: SocketTaskType?, message: String?) { events.add("socket error $type") }
            override fun onError(lpError: LpError?, message: String?) {}
            override fun onConnected(brandId: String?) { events.add("connected $brandId") }
        })
        messaging.connect(brandId, LPAuthenticationParams("auth-code-events"), ConversationViewParams())
        assertEquals("connected $brandId", next())
        return messaging
    }

    private fun count(sql: String, vararg args: Any?): Int =
        DatabaseTable("messages").rawQuery(sql, *args).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun agentMessagesAreStoredAndTypingIsBroadcastWithItsOriginator() {
        StubServer.start().use { stub ->
            val messaging = connect(stub)
            val agent = stub.agent()
            val conversationId = agent.openConversation(messaging.getOriginatorId(brandId))
            waitFor("the conversation row") {
                count("SELECT count(*) FROM conversations WHERE conversationId=?", conversationId).takeIf { it > 0 }
            }
            listen(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + conversationId,
                MessagingEventNotificationHandler.AGENT_TYPING_ACTION)

            messaging.messagingEventSubscriptionManager.addSubscription(messaging, brandId, conversationId, 0, true)
            agent.sendMessage(conversationId, "Hello, how can I help?")
            waitFor("the agent's message") {
                count("SELECT count(*) FROM messages WHERE convID=? AND text=? AND originatorId=?",
                    conversationId, "Hello, how can I help?", agent.id()).takeIf { it > 0 }
            }
            // the first event of the subscription ends its loading state
            assertTrue(broadcast(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + conversationId)
                .getBooleanExtra(MessagingEventSubscriptionManager.SUCCESS, false))

            agent.setTyping(conversationId, true)
            assertEquals("typing true", next())
            agent.setTyping(conversationId, false)
            assertEquals("typing false", next())
            val composing = broadcast(MessagingEventNotificationHandler.AGENT_TYPING_ACTION, 0)
            val active = broadcast(MessagingEventNotificationHandler.AGENT_TYPING_ACTION, 1)
            assertTrue(composing.getBooleanExtra(MessagingEventNotificationHandler.AGENT_TYPING_ACTION_IS_TYPING_EXTRA, false))
            assertFalse(active.getBooleanExtra(MessagingEventNotificationHandler.AGENT_TYPING_ACTION_IS_TYPING_EXTRA, true))
            assertEquals(agent.id(), composing.getStringExtra(MessagingEventNotificationHandler.ORIGINATOR_ID_EXTRA))
            assertEquals(agent.id(), active.getStringExtra(MessagingEventNotificationHandler.ORIGINATOR_ID_EXTRA))
            // chat states carry no sequence: nothing more is stored
            assertEquals(1, count("SELECT count(*) FROM messages WHERE convID=?", conversationId))
        }
    }

    @Test
    fun aRefusedSubscriptionIsBroadcastAsAFailureOfItsDialog() {
        StubServer.start().use { stub ->
            val messaging = connect(stub)
            listen(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + "no-such-dialog")

            messaging.messagingEventSubscriptionManager.addSubscription(messaging, brandId, "no-such-dialog", 0, true)
            val failure = broadcast(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + "no-such-dialog")
            assertFalse(failure.getBooleanExtra(MessagingEventSubscriptionManager.SUCCESS, true))
        }
    }
}
