/*
 * Tests sending a consumer message through the hybrid sendMessage entry point and through
 * Messaging.sendMessage against a stub. It also covers the checks that turn a send into a typed
 * HybridSDKException, and the active conversations listed by GetActiveConversationsHelper. The
 * hybrid and helper callbacks all add to one queue, which result() reads in order. connect returns
 * only after the connected event and an updated connection. row waits for a message row to leave
 * PENDING and returns its state, server sequence and conversation id, so each send can be checked
 * both at the stub and in the database.
 */
package com.evdedex.messaging

import com.evdedex.infra.CommandCallback
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.ForegroundService
import com.evdedex.infra.ICallback
import com.evdedex.infra.Infra
import com.evdedex.infra.LPConversationsHistoryStateToDisplay
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.configuration.Configuration
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.infra.messaging.R
import com.evdedex.messaging.hybrid.commands.exceptions.ConnectionNotReadyException
import com.evdedex.messaging.hybrid.commands.exceptions.EmptyMessageException
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.commands.exceptions.IncorrectConversationHistoryStateException
import com.evdedex.messaging.hybrid.commands.exceptions.SDKNotInitializedException
import com.evdedex.messaging.hybrid.commands.exceptions.SDKNotLaunchedException
import com.evdedex.messaging.hybrid.requireInitialization
import com.evdedex.messaging.hybrid.sendMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageState
import com.evdedex.messaging.utils.GetActiveConversationsHelper
import com.evdedex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue

/** Job 5 (send from a hybrid app) and job 10 (active conversations), against the stub. */
@RunWith(RobolectricTestRunner::class)
class SendMessageTest {

    private val events = LinkedBlockingQueue<String>()
    /**
     * Holds "sent", exceptions or lists of conversation ids, in the order the callbacks fire.
     */
    private val results = LinkedBlockingQueue<Any>()

    /**
     * Puts "sent" on success and the exception itself on error; the !! fails the test if the error
     * comes with a null exception.
     */
    private val hybridCallback = object : ICallback<Unit, HybridSDKException> {
        override fun onSuccess(value: Unit?) { results.add("sent") }
        override fun onError(exception: HybridSDKException?) { results.add(exception!!) }
    }

    private fun result(): Any = results.next()

    /**
     * The auth key defaults to auth-<brand>, so repeated connects of a brand reuse one key unless
     * authKey is given.
     */
    private fun connect(stub: StubServer, brandId: String, params: ConversationViewParams?, authKey: String = "auth-$brandId"): Messaging {
        val messaging = startMessaging(stub, RecordingCallback(events))
        messaging.connect(brandId, LPAuthenticationParams(authKey), params)
        assertEquals("connected $brandId", events.next())
        // Sends depend on an updated connection. With offline messaging off, an out-of-date
        // connection turns a send into ConnectionNotReadyException.
        waitFor("the connection to be updated") { messaging.mConnectionController.isUpdated(brandId) }
        return messaging
    }

    /** status, serverSequence and convID of the message row with that text, once it is no longer PENDING */
    private fun row(text: String): Triple<MessageState, Int, String> = waitFor("the row of \"$text\"") {
        DatabaseTable("messages").query(arrayOf("status", "serverSequence", "convID"), "text=?", arrayOf(text), null, null, null).use {
            // A row still PENDING gives null, so the wait goes on. A SENT row with sequence 1
            // gives Triple(SENT, 1, conversationId).
            if (it.moveToFirst() && it.getInt(0) != MessageState.PENDING.ordinal)
                Triple(MessageState.values()[it.getInt(0)], it.getInt(1), it.getString(2)) else null
        }
    }

    @Test
    fun aHybridAppSendsAMessageThatTheAgentSeesAndTheServerAcknowledges() {
        StubServer.start().use { stub ->
            stub.addBrand("brand-send")
            val messaging = connect(stub, "brand-send", ConversationViewParams())
            val consumerId = messaging.getOriginatorId("brand-send")

            // no conversation yet: one is asked for, and the message goes to it
            sendMessage("Hello, agent", hybridCallback)
            assertEquals("sent", result())
            val conversationId = stub.agent().openConversationOf(consumerId)!!
            // The stub lists each message as "originator: text".
            assertEquals(listOf("$consumerId: Hello, agent"), stub.agent().messages(conversationId))
            // The first message of the conversation gets server sequence 0.
            assertEquals(Triple(MessageState.SENT, 0, conversationId), row("Hello, agent"))

            // the conversation, now stored as open, takes the next message with the next sequence
            waitFor("the open conversation") {
                // Waits until messaging's active conversation is the stub's one, so the next send
                // goes to it.
                messaging.amsConversations.getActiveConversation("brand-send").executeSynchronously()?.conversationServerId == conversationId
            }
            sendMessage("And a second one", hybridCallback)
            assertEquals("sent", result())
            assertEquals(Triple(MessageState.SENT, 1, conversationId), row("And a second one"))

            // a conversation the agent closed takes no more messages: the row fails, and so does the callback
            stub.agent().closeConversation(conversationId)
            // Sent through Messaging directly, so the failure reaches a CommandCallback as a
            // Throwable.
            messaging.sendMessage("brand-send", "brand-send", "Too late", null, object : CommandCallback {
                override fun onSuccess() { results.add("sent") }
                override fun onFailure(throwable: Throwable) { results.add(throwable) }
            })
            assertTrue(result() is Throwable)
            // The message row ends in ERROR rather than SENT.
            assertEquals(MessageState.ERROR, row("Too late").first)
        }
    }

    @Test
    fun eachFailedCheckReachesTheCallbackAsItsException() {
        // A new Messaging that was never initialized fails the first check.
        assertEquals(SDKNotInitializedException::class.java,
            runCatching { Messaging().requireInitialization() }.exceptionOrNull()?.javaClass)
        StubServer.start().use { stub ->
            stub.addBrand("brand-checks")
            val messaging = connect(stub, "brand-checks", ConversationViewParams())
            // The flag is saved here and restored in finally, because Configuration is shared with
            // later tests.
            val offlineEnabled = Configuration.getBoolean(R.bool.lp_is_offline_messaging_enabled)
            try {
                Configuration.set(R.bool.lp_is_offline_messaging_enabled, false)
                // With offline messaging off, an out-of-date connection fails the send before its
                // text is checked.
                messaging.mConnectionController.getConnection("brand-checks").setIsUpdated(false)
                sendMessage("Hi", hybridCallback)
                assertEquals(ConnectionNotReadyException::class.java, result().javaClass)
                // with offline messaging on, an out-of-date connection does not stop it
                Configuration.set(R.bool.lp_is_offline_messaging_enabled, true)
                // With offline messaging on, the same connection passes, and the empty text fails
                // instead.
                sendMessage("", hybridCallback)
                assertEquals(EmptyMessageException::class.java, result().javaClass)
                // Marked updated again so that the checks below are not stopped by the connection.
                messaging.mConnectionController.getConnection("brand-checks").setIsUpdated(true)
            } finally {
                Configuration.set(R.bool.lp_is_offline_messaging_enabled, offlineEnabled)
            }

            // Unregistering the brand from the foreground service makes the send fail as not
            // launched.
            ForegroundService.getInstance().unregister("brand-checks")
            sendMessage("Hi", hybridCallback)
            assertEquals(SDKNotLaunchedException::class.java, result().javaClass)

            // Connecting with null view params gives the same failure.
            connect(stub, "brand-checks", null)
            sendMessage("Hi", hybridCallback)
            assertEquals(SDKNotLaunchedException::class.java, result().javaClass)

            // A view set to show only closed conversations refuses a new message.
            connect(stub, "brand-checks",
                ConversationViewParams().setHistoryConversationsStateToDisplay(LPConversationsHistoryStateToDisplay.CLOSE))
            sendMessage("Hi", hybridCallback)
            assertEquals(IncorrectConversationHistoryStateException::class.java, result().javaClass)
            // None of the refused sends opened a conversation at the stub.
            assertTrue(stub.agent().openConversationOf(messaging.getOriginatorId("brand-checks")) == null)
        }
    }

    @Test
    fun activeConversationsAreListedAndAnotherConsumerSignsInFirst() {
        StubServer.start().use { stub ->
            stub.addBrand("brand-active")
            val messaging = connect(stub, "brand-active", ConversationViewParams(), authKey = "consumer-1")
            val consumerId = messaging.getOriginatorId("brand-active")
            // The first send opens a conversation for consumer-1.
            sendMessage("Open a conversation", hybridCallback)
            assertEquals("sent", result())
            val conversationId = stub.agent().openConversationOf(consumerId)!!

            val context = RuntimeEnvironment.getApplication()
            val callback = object : ICallback<List<String>, Exception> {
                override fun onSuccess(value: List<String>?) { results.add(value!!) }
                override fun onError(exception: Exception?) { results.add(exception!!) }
            }
            // These are the connected consumer's credentials, so its one open conversation is
            // listed.
            GetActiveConversationsHelper(context, "brand-active", LPAuthenticationParams("consumer-1")).checkActiveConversations(callback)
            assertEquals(listOf(conversationId), result())

            // other credentials: that consumer signs in first, and has no open conversation
            GetActiveConversationsHelper(context, "brand-active", LPAuthenticationParams("consumer-2")).checkActiveConversations(callback)
            assertEquals(emptyList<String>(), result())
            // The active consumer is now the one signed in with consumer-2.
            assertNotEquals(consumerId, Infra.instance.consumerManager.activeConsumer?.consumerId)

            // a brand the service does not know: the sign-in fails, and the caller hears of it
            GetActiveConversationsHelper(context, "brand-unknown", LPAuthenticationParams("consumer-1")).checkActiveConversations(callback)
            assertTrue(result() is Exception)
        }
    }
}
