package com.evdedex.messaging

import com.evdedex.api.EvdeDexCallback
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.Infra
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.infra.network.socket.SocketState
import com.evdedex.infra.preferences.PushMessagePreferences
import com.evdedex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Job 4: the start and the connection chain against the stub. */
@RunWith(RobolectricTestRunner::class)
class ConnectionChainTest {

    private val events = LinkedBlockingQueue<String>()

    private fun next(): String = events.poll(15, TimeUnit.SECONDS) ?: throw AssertionError("no event in 15 s")

    private fun start(stub: StubServer): Messaging {
        LptagEnvironment.setLptagDomain(stub.domain())
        val messaging = MessagingFactory.getInstance().controller
        messaging.init(RuntimeEnvironment.getApplication())
        messaging.setCallback(object : EvdeDexCallback {
            override fun onConversationStarted(convData: LPConversationData?) {}
            override fun onConversationResolved(convData: LPConversationData?) {}
            override fun onConversationMarkedAsUrgent() {}
            override fun onConversationMarkedAsNormal() {}
            override fun onOfflineHoursChanges(isOfflineHoursOn: Boolean) {}
            override fun onAgentTyping(isTyping: Boolean) {}
            override fun onTaskError(type: TaskType?, lpError: LpError?, message: String?) { events.add("error $type $lpError") }
            override fun onSocketTaskError(type: SocketTaskType?, message: String?) { events.add("socket error $type") }
            override fun onError(lpError: LpError?, message: String?) { events.add("warning $lpError") }
            override fun onConnected(brandId: String?) { events.add("connected $brandId") }
        })
        return messaging
    }

    @Test
    fun connectSignsInOpensTheSocketAndFetchesPendingProactiveMessages() {
        StubServer.start().use { stub ->
            stub.useAsJvmTrustStore()
            stub.addBrand("brand-a")
            val messaging = start(stub)

            messaging.connect("brand-a", LPAuthenticationParams("auth-code-1"), ConversationViewParams())
            assertEquals("connected brand-a", next())
            val consumerId = messaging.getOriginatorId("brand-a")
            assertNotNull(consumerId)
            assertEquals(consumerId, Infra.instance.consumerManager.activeConsumer?.consumerId)
            assertEquals(SocketState.OPEN, SocketManager.getInstance().getState(messaging.mAccountsController.getConnectionUrl("brand-a")))

            // a proactive message left while the app was away is cached on the next connect
            stub.agent().sendProactiveMessage(consumerId, "Your order shipped")
            messaging.connect("brand-a", LPAuthenticationParams("auth-code-1"), ConversationViewParams())
            assertEquals("connected brand-a", next())
            assertEquals(consumerId, messaging.getOriginatorId("brand-a"))
            val latest = PushMessagePreferences.getLatestNotificationIdForBrand("brand-a")!!
            assertEquals("Your order shipped", PushMessagePreferences.getCachedPushMessage(latest, "brand-a")?.message)
            assertFalse(messaging.mAccountsController.getAccount("brand-a").isPerformStepUp)
        }
    }

    @Test
    fun aFailedStepEndsTheChainWithItsTaskType() {
        StubServer.start().use { stub ->
            stub.useAsJvmTrustStore()
            val messaging = start(stub)
            // the stub does not know this brand: LPTag answers 404
            messaging.connect("unknown-brand", LPAuthenticationParams(), ConversationViewParams())
            assertEquals("error CSDS CSDS", next())

            // a brand without an identity service fails at sign-in
            stub.addBrand("brand-b").remove("idp")
            messaging.connect("brand-b", LPAuthenticationParams(), ConversationViewParams())
            assertEquals("error IDP UNKNOWN", next())

            // a service domain that changed since the last connect ends the chain with CSDS
            val services = stub.addBrand("brand-c")
            messaging.connect("brand-c", LPAuthenticationParams("auth-code-c"), ConversationViewParams())
            assertEquals("connected brand-c", next())
            services["msgHist"] = "history.moved.example:443"
            messaging.connect("brand-c", LPAuthenticationParams("auth-code-c"), ConversationViewParams())
            assertEquals("error CSDS CSDS", next())
            assertTrue(events.isEmpty())
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen in 15 s")
            Thread.sleep(50)
        }
    }

    @Test
    fun aNewConsumerStepsUpTheOpenConversationOrIsRefusedWhileTheChainGoesOn() {
        StubServer.start().use { stub ->
            stub.useAsJvmTrustStore()
            stub.addBrand("brand-s")
            val messaging = start(stub)
            messaging.connect("brand-s", LPAuthenticationParams("anonymous-1"), ConversationViewParams())
            assertEquals("connected brand-s", next())
            val first = messaging.getOriginatorId("brand-s")!!
            val conversationId = stub.agent().openConversation(first)
            waitFor("the conversation stored") { messaging.amsConversations.getConversationIdInPreferences("brand-s") == conversationId }

            // signed in as another consumer: the open conversation moves to it
            messaging.connect("brand-s", LPAuthenticationParams("user-2"), ConversationViewParams())
            assertEquals("connected brand-s", next())
            val second = messaging.getOriginatorId("brand-s")!!
            assertTrue(first != second)
            waitFor("the step-up at the service") { stub.agent().openConversationOf(second) == conversationId }
            assertFalse(messaging.mAccountsController.getAccount("brand-s").isPerformStepUp)

            // the first consumer has an open conversation of its own: the service refuses, the chain goes on
            stub.agent().openConversation(first)
            messaging.connect("brand-s", LPAuthenticationParams("anonymous-1"), ConversationViewParams())
            assertEquals("warning STEP_UP_FAILURE", next())
            assertEquals("connected brand-s", next())
            assertEquals(conversationId, stub.agent().openConversationOf(second))
        }
    }
}
