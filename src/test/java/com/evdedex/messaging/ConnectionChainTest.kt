/*
 * Drives Messaging.connect against a StubServer and checks each outcome through the strings its
 * callback records in one queue: a connected brand, a task error with its TaskType and LpError, or
 * a warning. Each test starts a stub, registers brands on it, starts messaging with the callback
 * built by start, and reads the queue in the order the events must arrive. After a connect's event
 * is read, the checks look at shared process state: the active consumer in Infra, the
 * SocketManager state for the brand's connection URL, push message preferences and the account's
 * step-up flag.
 */
package com.evdedex.messaging

import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.Infra
import com.evdedex.infra.auth.LPAuthenticationParams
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
import java.util.concurrent.LinkedBlockingQueue

/** Job 4: the start and the connection chain against the stub. */
@RunWith(RobolectricTestRunner::class)
class ConnectionChainTest {

    /**
     * The callback adds to this queue and the test takes from it in arrival order; JUnit builds a
     * new instance for each test, so no events carry over between tests.
     */
    private val events = LinkedBlockingQueue<String>()

    /**
     * Only task errors and plain errors are reformatted here; the "connected <brand>" strings the
     * tests expect come from RecordingCallback.
     */
    private fun start(stub: StubServer): Messaging = startMessaging(stub, object : RecordingCallback(events) {
        // A CSDS task failing with LpError CSDS reads "error CSDS CSDS". A null argument prints as
        // "null" in the template.
        override fun onTaskError(type: TaskType?, lpError: LpError?, message: String?) { events.add("error $type $lpError") }
        // Non-fatal errors such as STEP_UP_FAILURE arrive here, and the same connect can still end
        // with "connected", as the third test checks.
        override fun onError(lpError: LpError?, message: String?) { events.add("warning $lpError") }
    })

    @Test
    fun connectSignsInOpensTheSocketAndFetchesPendingProactiveMessages() {
        // use closes the stub when the block ends, even when an assertion throws.
        StubServer.start().use { stub ->
            stub.addBrand("brand-a")
            val messaging = start(stub)

            // This first connect with this auth code signs a consumer in. The consumer id read
            // next is the originator id messaging keeps for the brand.
            messaging.connect("brand-a", LPAuthenticationParams("auth-code-1"), ConversationViewParams())
            assertEquals("connected brand-a", events.next())
            val consumerId = messaging.getOriginatorId("brand-a")
            assertNotNull(consumerId)
            // The signed-in consumer must also be Infra's active consumer, not only the brand's
            // originator.
            assertEquals(consumerId, Infra.instance.consumerManager.activeConsumer?.consumerId)
            // The socket is found by the connection URL the accounts controller holds for the
            // brand. It must be OPEN once connected is reported.
            assertEquals(SocketState.OPEN, SocketManager.getInstance().getState(messaging.mAccountsController.getConnectionUrl("brand-a")))

            // a proactive message left while the app was away is cached on the next connect
            stub.agent().sendProactiveMessage(consumerId, "Your order shipped")
            // The auth code is the same as before, so the asserts below expect the same consumer
            // id.
            messaging.connect("brand-a", LPAuthenticationParams("auth-code-1"), ConversationViewParams())
            assertEquals("connected brand-a", events.next())
            assertEquals(consumerId, messaging.getOriginatorId("brand-a"))
            // The latest notification id for the brand is the key of the cached push. The !! fails
            // the test here if nothing was cached.
            val latest = PushMessagePreferences.getLatestNotificationIdForBrand("brand-a")!!
            assertEquals("Your order shipped", PushMessagePreferences.getCachedPushMessage(latest, "brand-a")?.message)
            // A reconnect by the same consumer leaves no step-up pending on the account.
            assertFalse(messaging.mAccountsController.getAccount("brand-a").isPerformStepUp)
        }
    }

    @Test
    fun aFailedStepEndsTheChainWithItsTaskType() {
        StubServer.start().use { stub ->
            val messaging = start(stub)
            // the stub does not know this brand: LPTag answers 404
            messaging.connect("unknown-brand", LPAuthenticationParams(), ConversationViewParams())
            assertEquals("error CSDS CSDS", events.next())

            // a brand without an identity service fails at sign-in
            stub.addBrand("brand-b").remove("idp")
            // addBrand returns the brand's service map. Removing its idp entry leaves the brand
            // without that service, and the params carry no auth code.
            messaging.connect("brand-b", LPAuthenticationParams(), ConversationViewParams())
            // Here the task type is IDP while the LpError is UNKNOWN, so the two parts of the
            // string differ.
            assertEquals("error IDP UNKNOWN", events.next())

            // a service domain that changed since the last connect ends the chain with CSDS
            val services = stub.addBrand("brand-c")
            messaging.connect("brand-c", LPAuthenticationParams("auth-code-c"), ConversationViewParams())
            assertEquals("connected brand-c", events.next())
            // Writing into the map returned by addBrand changes what the stub reports for the
            // brand. The next connect therefore sees a domain different from the one stored by the
            // first connect.
            services["msgHist"] = "history.moved.example:443"
            messaging.connect("brand-c", LPAuthenticationParams("auth-code-c"), ConversationViewParams())
            assertEquals("error CSDS CSDS", events.next())
            // Each connect above recorded exactly one event, so nothing is left in the queue.
            assertTrue(events.isEmpty())
        }
    }

    @Test
    fun aNewConsumerStepsUpTheOpenConversationOrIsRefusedWhileTheChainGoesOn() {
        StubServer.start().use { stub ->
            stub.addBrand("brand-s")
            val messaging = start(stub)
            messaging.connect("brand-s", LPAuthenticationParams("anonymous-1"), ConversationViewParams())
            assertEquals("connected brand-s", events.next())
            val first = messaging.getOriginatorId("brand-s")!!
            // openConversation returns the id the stub gave. The wait makes sure the next connect
            // starts with that conversation stored for the brand.
            val conversationId = stub.agent().openConversation(first)
            waitFor("the conversation stored") { messaging.amsConversations.getConversationIdInPreferences("brand-s") == conversationId }

            // signed in as another consumer: the open conversation moves to it
            messaging.connect("brand-s", LPAuthenticationParams("user-2"), ConversationViewParams())
            assertEquals("connected brand-s", events.next())
            val second = messaging.getOriginatorId("brand-s")!!
            // Different credentials must give a different consumer, or the step-up checked below
            // would prove nothing.
            assertTrue(first != second)
            // The stub now lists the conversation under the second consumer. This is awaited
            // because it may happen after connected is reported.
            waitFor("the step-up at the service") { stub.agent().openConversationOf(second) == conversationId }
            // Once the step-up is done, the account no longer asks for one.
            assertFalse(messaging.mAccountsController.getAccount("brand-s").isPerformStepUp)

            // the first consumer has an open conversation of its own: the service refuses, the chain goes on
            stub.agent().openConversation(first)
            messaging.connect("brand-s", LPAuthenticationParams("anonymous-1"), ConversationViewParams())
            // The refusal arrives only as a warning, and it comes before connected within the same
            // connect.
            assertEquals("warning STEP_UP_FAILURE", events.next())
            assertEquals("connected brand-s", events.next())
            // The refused step-up leaves the conversation with the second consumer.
            assertEquals(conversationId, stub.agent().openConversationOf(second))
        }
    }
}
