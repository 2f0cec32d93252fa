/*
 * Checks that a messaging event subscription on a dialog stores the agent's messages, reports its
 * completion through a broadcast whose action ends in the dialog id, and turns agent chat states
 * into typing events and broadcasts. connect registers the brand on the stub, starts messaging
 * with a callback that also records typing, and waits for connected. count runs a count query on
 * the database. The broadcast listener is set up before the subscription and before the stub
 * actions that cause the broadcasts.
 */
package com.evdedex.messaging

import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.auth.LPAuthenticationParams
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
import java.util.concurrent.LinkedBlockingQueue

/** Job 7: messaging events of a subscribed dialog, pushed by the stub, stored and broadcast. */
@RunWith(RobolectricTestRunner::class)
class MessagingEventsTest {

    private val brandId = "brand-events"
    private val events = LinkedBlockingQueue<String>()

    private fun connect(stub: StubServer): Messaging {
        stub.addBrand(brandId)
        val messaging = startMessaging(stub, object : RecordingCallback(events) {
            override fun onAgentTyping(isTyping: Boolean) { events.add("typing $isTyping") }
        })
        messaging.connect(brandId, LPAuthenticationParams("auth-code-events"), ConversationViewParams())
        assertEquals("connected $brandId", events.next())
        return messaging
    }

    /**
     * Runs a count(*) query. The SQL names its own table, as the conversations query shows,
     * whatever table the DatabaseTable handle was built for.
     */
    private fun count(sql: String, vararg args: Any?): Int =
        DatabaseTable("messages").rawQuery(sql, *args).use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun agentMessagesAreStoredAndTypingIsBroadcastWithItsOriginator() {
        StubServer.start().use { stub ->
            val messaging = connect(stub)
            val agent = stub.agent()
            val conversationId = agent.openConversation(messaging.getOriginatorId(brandId))
            // takeIf gives null while the count is 0, so the wait lasts until the conversation row
            // exists.
            waitFor("the conversation row") {
                count("SELECT count(*) FROM conversations WHERE conversationId=?", conversationId).takeIf { it > 0 }
            }
            // Listens for this dialog's completion action (the constant plus the conversation id)
            // and for typing broadcasts.
            val broadcasts = listen(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + conversationId,
                MessagingEventNotificationHandler.AGENT_TYPING_ACTION)

            messaging.messagingEventSubscriptionManager.addSubscription(messaging, brandId, conversationId, 0, true)
            agent.sendMessage(conversationId, "Hello, how can I help?")
            waitFor("the agent's message") {
                // The stored message must carry the agent's id as its originator.
                count("SELECT count(*) FROM messages WHERE convID=? AND text=? AND originatorId=?",
                    conversationId, "Hello, how can I help?", agent.id()).takeIf { it > 0 }
            }
            // the first event of the subscription ends its loading state
            assertTrue(broadcasts.await(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + conversationId)
                .getBooleanExtra(MessagingEventSubscriptionManager.SUCCESS, false))

            agent.setTyping(conversationId, true)
            assertEquals("typing true", events.next())
            agent.setTyping(conversationId, false)
            assertEquals("typing false", events.next())
            // The two typing broadcasts are read by index: 0 is the composing one, 1 the active
            // one.
            val composing = broadcasts.await(MessagingEventNotificationHandler.AGENT_TYPING_ACTION, 0)
            val active = broadcasts.await(MessagingEventNotificationHandler.AGENT_TYPING_ACTION, 1)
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
            // The stub knows no dialog with this id, so the subscription is refused.
            val broadcasts = listen(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + "no-such-dialog")

            messaging.messagingEventSubscriptionManager.addSubscription(messaging, brandId, "no-such-dialog", 0, true)
            val failure = broadcasts.await(MessagingEventSubscriptionManager.MESSAGE_EVENT_COMPLETED + "no-such-dialog")
            // SUCCESS is read with a default of true, so false can only come from the broadcast
            // itself.
            assertFalse(failure.getBooleanExtra(MessagingEventSubscriptionManager.SUCCESS, true))
        }
    }
}
