/*
 * Runs the SDK end to end against a local stub server inside Robolectric and prints one line per
 * job. Each asynchronous result goes into a LinkedBlockingQueue: either the shared events queue
 * fed by the SDK callback, or a queue for that job. The test thread waits on the queue for at most
 * about 20 s and prints a "(nothing ...)" marker or null instead of failing. The steps depend on
 * order: the stub domain is set before init, connect runs before anything reads the account or
 * originator id, and the dialog subscription comes before the agent writes. The printed numbers
 * are job labels, not run order.
 */
package com.evdedex.example

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.evdedex.infra.ICallback
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.infra.network.socket.SocketState
import com.evdedex.infra.CommandCallback
import com.evdedex.messaging.network.socket.requests.CloseCobrowseDialogRequest
import org.robolectric.shadows.ShadowLooper
import com.evdedex.api.EvdeDexCallback
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.callbacks.PKCEParamsCallBack
import com.evdedex.infra.configuration.LptagEnvironment
import com.evdedex.infra.messaging.R
import com.evdedex.infra.model.LPWelcomeMessage
import com.evdedex.infra.model.PKCEParams
import com.evdedex.infra.model.errors.PkceGenerateError
import com.evdedex.messaging.LpError
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.SocketTaskType
import com.evdedex.messaging.TaskType
import com.evdedex.messaging.network.http.GeneratePKCEParamsRequest
import com.evdedex.messaging.sdk.api.LPConfig
import com.evdedex.messaging.utils.findFirstWebLink
import com.evdedex.messaging.wm.WelcomeMessageManager
import com.evdedex.api.request.PublishEvent
import com.evdedex.api.request.message.TextPublishMessage
import com.evdedex.api.response.model.ContentType
import com.evdedex.messaging.sdk.api.model.ConsumerProfile
import com.evdedex.messaging.structuredcontent.parsers.ElementParser
import com.evdedex.infra.database.DataBaseExecutor
import com.evdedex.messaging.hybrid.commands.exceptions.HybridSDKException
import com.evdedex.messaging.hybrid.sendMessage
import com.evdedex.messaging.model.AmsConversations
import com.evdedex.messaging.utils.GetActiveConversationsHelper
import com.evdedex.messaging.utils.showInitialMessageIfNeeded
import com.evdedex.stubs.StubServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The host app's part, with Robolectric as the Android host: it starts the stub server, starts and
 * connects the SDK for a brand, uses each job once and prints what comes back. Not a test: run it
 * with `mvn -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {

    /**
     * Shared by the SDK callback and the close-request callback. A thread-safe queue lets them add
     * from any thread while the test thread blocks on poll. Each await consumes what it reads, so
     * an event is seen only once.
     */
    private val events = LinkedBlockingQueue<String>()

    /**
     * Waits up to 20 s for the next event of any kind. On timeout it returns a marker whose
     * "(nothing" prefix awaitFirst also stops on, so a missing event ends the wait instead of
     * looping on.
     */
    private fun await(): String = events.poll(20, TimeUnit.SECONDS) ?: "(nothing in 20 s)"

    /** the next event starting with the prefix; events before it are passed over */
    private fun awaitFirst(prefix: String): String =
        generateSequence { await() }.first { it.startsWith(prefix) || it.startsWith("(nothing") }

    /** the next value a receiver put in the queue (receivers run on the main looper) */
    private fun awaitOnMainLooper(queue: LinkedBlockingQueue<String>): String {
        // 400 rounds of a 50 ms poll bound the wait at about 20 s. Idling the main looper each
        // round runs what Robolectric has queued there, which is where broadcast receivers are
        // called. Without it, the receiver would never add to the queue.
        repeat(400) {
            ShadowLooper.idleMainLooper()
            queue.poll(50, TimeUnit.MILLISECONDS)?.let { return it }
        }
        return "(nothing in 20 s)"
    }

    /** the texts of the stored messages of the conversation from this originator, once there are any */
    private fun storedTexts(conversationId: String, originatorId: String): List<String> {
        // Retries up to 200 times with a 100 ms pause, about 20 s plus query time, because the row
        // appears some time after the agent sends.
        repeat(200) {
            // Both ids are bound as query arguments. use closes the cursor once the sequence has
            // read each row's first column into a list.
            val texts = DatabaseTable("messages").rawQuery("SELECT text FROM messages WHERE convID=? AND originatorId=?", conversationId, originatorId)
                .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            // The first non-empty result is returned; an empty list after all retries means
            // nothing from that originator was stored.
            if (texts.isNotEmpty()) return texts
            Thread.sleep(100)
        }
        return emptyList()
    }

    /**
     * Marked as a test only so the Robolectric runner executes it. It asserts nothing, so a failed
     * job shows up as an error event, a timeout marker or null in the output.
     */
    @Test
    fun run() {
        // The same id names the stub's brand, both connect calls and every account lookup below.
        val brandId = "demo"
        // use closes the stub when run ends, also when a step throws.
        StubServer.start().use { stub ->
            stub.useAsJvmTrustStore()
            stub.addBrand(brandId)
            // Set before the controller is initialized or connected, so the SDK starts out pointed
            // at the stub's domain.
            LptagEnvironment.setLptagDomain(stub.domain())
            val app = RuntimeEnvironment.getApplication()

            val messaging = MessagingFactory.getInstance().controller
            messaging.init(app)

            println("1. feature setting lp_is_offline_messaging_enabled: ${LPConfig.get(R.bool.lp_is_offline_messaging_enabled)}")
            println("2. consumer profile: ${ConsumerProfile.Builder().firstName("Dana").lastName("Levi").build().toUserProfile()}")
            // Each callback turns its event into a string with a fixed prefix ("connected",
            // "conversation started", "agent typing", "error", "warning" and so on) that
            // awaitFirst matches on. The urgency and offline-hours callbacks add nothing.
            messaging.setCallback(object : EvdeDexCallback {
                override fun onConversationStarted(convData: LPConversationData?) { events.add("conversation started ${convData?.id}") }
                override fun onConversationResolved(convData: LPConversationData?) { events.add("conversation resolved ${convData?.id}") }
                override fun onConversationMarkedAsUrgent() {}
                override fun onConversationMarkedAsNormal() {}
                override fun onOfflineHoursChanges(isOfflineHoursOn: Boolean) {}
                override fun onAgentTyping(isTyping: Boolean) { events.add("agent typing: $isTyping") }
                override fun onTaskError(type: TaskType?, lpError: LpError?, message: String?) { events.add("error $type $lpError $message") }
                override fun onSocketTaskError(type: SocketTaskType?, message: String?) { events.add("socket error $type $message") }
                override fun onError(lpError: LpError?, message: String?) { events.add("warning $lpError $message") }
                override fun onConnected(brandId: String?) { events.add("connected $brandId") }
            })
            messaging.connect(brandId, LPAuthenticationParams("demo-auth-code"), ConversationViewParams())
            // await takes the next event whatever it is, so if a connect step fails, this holds
            // the error or socket-error string instead of the connected line.
            val connected = await()
            // Read only after connect's first event, so the services, originator id and socket
            // state describe the chain as far as it got.
            val account = messaging.mAccountsController.getAccount(brandId)
            println("4. connect chain: LPTag gave ${account.services.keys}; sign-in gave consumer ${messaging.getOriginatorId(brandId)}; " +
                    "socket ${SocketManager.getInstance().getState(messaging.mAccountsController.getConnectionUrl(brandId))}; " +
                    "step-up ${if (account.isPerformStepUp) "pending" else "not needed"}; conversations subscribed, pending proactive messages fetched: $connected")

            // The result arrives through the callback in events. The await below takes the next
            // event of any kind, so an event left over from connect would be printed in its place.
            GeneratePKCEParamsRequest(app, brandId, null, object : PKCEParamsCallBack {
                override fun onPKCEGenerateSuccess(pkceParams: PKCEParams) { events.add("challenge ${pkceParams.codeChallenge} (${pkceParams.codeChallengeMethod})") }
                override fun onPKCEGenerateFailed(error: PkceGenerateError) { events.add("failed $error") }
            }).execute()
            println("11. PKCE parameters: ${await()}")

            // Written and then read back through the same per-brand store.
            WelcomeMessageManager.setWelcomeMessage(app, brandId, LPWelcomeMessage("Welcome to the demo brand!"))
            println("3. welcome message store: ${WelcomeMessageManager.getWelcomeMessage(app, brandId)?.welcomeMessage}")

            // A vertical layout holding a text element and a button whose click action is a link;
            // printing it shows the nested elements ElementParser built.
            val element = ElementParser.parse(JSONObject("""{"type":"vertical","elements":[{"type":"text","text":"Hi"},{"type":"button","title":"Go","click":{"actions":[{"type":"link","uri":"https://example.com"}]}}]}"""))
            println("13. structured content: $element")
            // toJsonString(7) uses 7 as the request id, so the frame begins
            // {"kind":"req","id":7,"type":...}, with PublishEvent adding its own fields.
            println("14. request model: ${PublishEvent("conv-1", TextPublishMessage("Hello"), PublishEvent.Type.ContentEvent, ContentType.text_plain, "event-1").toJsonString(7)}")
            println("15. first web link: ${findFirstWebLink("see www.example.com/help for more")}")

            // jobs 12, 5 and 10 (helper "send"): the first message, a message sent from a hybrid app, the open conversations
            messaging.showInitialMessageIfNeeded(emptyList(), null)
            // The query runs through DataBaseExecutor and hands its one value back through this
            // queue. "(none)" means no row for the welcome conversation; null in the print means
            // the query did not finish within 20 s.
            val firstMessage = LinkedBlockingQueue<String>()
            DataBaseExecutor.execute {
                DatabaseTable("messages").query(arrayOf("text"), "convID=?", arrayOf(AmsConversations.KEY_WELCOME_CONVERSATION_ID), null, null, null)
                    .use { firstMessage.add(if (it.moveToFirst()) it.getString(0) else "(none)") }
            }
            println("12. first message of the first conversation: ${firstMessage.poll(20, TimeUnit.SECONDS)}")
            // Reused for the hybrid send, the open-conversations lookup and the offline send. Each
            // poll takes one value, so these jobs have to run one after another, as here.
            val sent = LinkedBlockingQueue<String>()
            sendMessage("Hello from the demo app", object : ICallback<Unit, HybridSDKException> {
                override fun onSuccess(value: Unit?) { sent.add("acknowledged") }
                override fun onError(exception: HybridSDKException?) { sent.add("failed: $exception") }
            })
            val sendResult = sent.poll(20, TimeUnit.SECONDS)
            // null when the agent has no open conversation for this consumer; the print below then
            // shows null.
            val conversationId = stub.agent().openConversationOf(messaging.getOriginatorId(brandId))
            println("5. send from a hybrid app: $sendResult; the agent sees ${conversationId?.let { stub.agent().messages(it) }}")
            // Passes over events that came in meanwhile, such as agent typing, until a
            // conversation start or the timeout marker.
            println("6. conversation changes: ${awaitFirst("conversation started")}")
            // The list is added as its toString, so the print shows the ids in brackets, or null
            // for a null list.
            GetActiveConversationsHelper(app, brandId, LPAuthenticationParams("demo-auth-code")).checkActiveConversations(object : ICallback<List<String>, Exception> {
                override fun onSuccess(value: List<String>?) { sent.add("$value") }
                override fun onError(exception: Exception?) { sent.add("failed: $exception") }
            })
            println("10. open conversations: ${sent.poll(20, TimeUnit.SECONDS)} (the conversation of job 5: $conversationId)")

            // 7. messaging events: the agent opens a conversation, the SDK subscribes its dialog, the agent writes and types
            val agent = stub.agent()
            val consumerId = messaging.getOriginatorId(brandId)
            // Reuses the conversation job 5 opened when there is one, and otherwise opens a new
            // one, so the later steps have an id.
            val eventsConversationId = agent.openConversationOf(consumerId) ?: agent.openConversation(consumerId)
            // Done before the agent writes, so the message and typing below are delivered through
            // this subscription.
            messaging.messagingEventSubscriptionManager.addSubscription(messaging, brandId, eventsConversationId, 0, true)
            agent.sendMessage(eventsConversationId, "Hi, this is the agent")
            // Matching on the agent's own id as originator counts only the agent's messages, not
            // the consumer's.
            println("7. messaging events: stored agent messages ${storedTexts(eventsConversationId, agent.id())}")
            agent.setTyping(eventsConversationId, true)
            // The typing event can come after other events; awaitFirst drops those.
            println("7. messaging events: ${awaitFirst("agent typing")}")

            // 8. cobrowse: the agent opens a cobrowse dialog, the SDK broadcasts it and closes it
            val cobrowse = LinkedBlockingQueue<String>()
            // Registered before the dialog is opened, so its broadcast is not missed. A missing
            // "message" extra is added as an empty string, so the wait still ends.
            app.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) { cobrowse.add(intent.getStringExtra("message") ?: "") }
            }, IntentFilter("LPMessagingDialog\\COBROWSE"))
            // Returns the dialog id that the close request below refers to.
            val cobrowseId = agent.openCobrowseDialog(eventsConversationId, JSONObject().put("mode", "SHARED"))
            // A plain poll would wait in vain here: the receiver runs on the main looper, which
            // advances only when awaitOnMainLooper idles it.
            println("8. cobrowse dialog broadcast with metadata: ${awaitOnMainLooper(cobrowse)}")
            // Sent straight on the brand's socket. Both callback strings start with "close", so
            // the awaitFirst below ends on success and failure alike.
            SocketManager.getInstance().send(CloseCobrowseDialogRequest(messaging.mAccountsController.getConnectionUrl(brandId),
                cobrowseId, eventsConversationId, JSONObject().put("mode", "ENDED"), object : ICallback<Int, Exception> {
                    override fun onSuccess(value: Int?) { events.add("closed with code $value") }
                    override fun onError(exception: Exception?) { events.add("close failed with code ${exception?.message}") }
                }))
            println("8. cobrowse dialog close: ${awaitFirst("close")}")

            // 9. offline messaging: written while not connected, it reaches the agent in a new conversation once connected again
            agent.closeConversation(eventsConversationId)
            val socketUrl = messaging.mAccountsController.getConnectionUrl(brandId)
            SocketManager.getInstance().disconnect(socketUrl)
            // repeat cannot break, so once the socket reports CLOSED the remaining rounds only
            // recheck the state. The wait is at most about 10 s, and the job goes on even if the
            // socket never closes.
            repeat(200) { if (SocketManager.getInstance().getState(socketUrl) != SocketState.CLOSED) Thread.sleep(50) }
            // Sent while the socket is closed; its outcome goes to the shared sent queue.
            messaging.sendMessage(brandId, brandId, "Written while offline", null, object : CommandCallback {
                override fun onSuccess() { sent.add("kept offline") }
                override fun onFailure(throwable: Throwable) { sent.add("failed: $throwable") }
            })
            println("9. offline message while disconnected: ${sent.poll(20, TimeUnit.SECONDS)}")
            messaging.connect(brandId, LPAuthenticationParams("demo-auth-code"), ConversationViewParams())
            // awaitFirst passes over any earlier events, such as socket errors, until the next
            // connected event.
            println("9. reconnect: ${awaitFirst("connected")}")
            var offlineConversationId: String? = null
            // Up to 400 rounds of 50 ms, about 20 s. Each round idles the main looper and checks
            // whether the agent's open conversation has any messages, stopping at the first that
            // does.
            for (i in 1..400) {
                ShadowLooper.idleMainLooper()
                offlineConversationId = agent.openConversationOf(consumerId)
                if (offlineConversationId?.let { agent.messages(it).isNotEmpty() } == true) break
                Thread.sleep(50)
            }
            // On timeout the id is whatever the last lookup returned, possibly null, and the print
            // shows it as it stands.
            println("9. offline messaging: the agent sees ${offlineConversationId?.let { agent.messages(it) }} in conversation $offlineConversationId")
        }
    }
}
