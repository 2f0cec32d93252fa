package com.evdedex.example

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

    private val events = LinkedBlockingQueue<String>()

    private fun await(): String = events.poll(20, TimeUnit.SECONDS) ?: "(nothing in 20 s)"

    @Test
    fun run() {
        val brandId = "demo"
        StubServer.start().use { stub ->
            stub.useAsJvmTrustStore()
            stub.addBrand(brandId)
            LptagEnvironment.setLptagDomain(stub.domain())
            val app = RuntimeEnvironment.getApplication()

            val messaging = MessagingFactory.getInstance().controller
            messaging.init(app)

            println("1. feature setting lp_is_offline_messaging_enabled: ${LPConfig.get(R.bool.lp_is_offline_messaging_enabled)}")
            println("2. consumer profile: ${ConsumerProfile.Builder().firstName("Dana").lastName("Levi").build().toUserProfile()}")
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
            println("4. connect: ${await()}, consumer ${messaging.getOriginatorId(brandId)}")

            GeneratePKCEParamsRequest(app, brandId, null, object : PKCEParamsCallBack {
                override fun onPKCEGenerateSuccess(pkceParams: PKCEParams) { events.add("challenge ${pkceParams.codeChallenge} (${pkceParams.codeChallengeMethod})") }
                override fun onPKCEGenerateFailed(error: PkceGenerateError) { events.add("failed $error") }
            }).execute()
            println("11. PKCE parameters: ${await()}")

            WelcomeMessageManager.setWelcomeMessage(app, brandId, LPWelcomeMessage("Welcome to the demo brand!"))
            println("3. welcome message store: ${WelcomeMessageManager.getWelcomeMessage(app, brandId)?.welcomeMessage}")

            val element = ElementParser.parse(JSONObject("""{"type":"vertical","elements":[{"type":"text","text":"Hi"},{"type":"button","title":"Go","click":{"actions":[{"type":"link","uri":"https://example.com"}]}}]}"""))
            println("13. structured content: $element")
            println("14. request model: ${PublishEvent("conv-1", TextPublishMessage("Hello"), PublishEvent.Type.ContentEvent, ContentType.text_plain, "event-1").toJsonString(7)}")
            println("15. first web link: ${findFirstWebLink("see www.example.com/help for more")}")
        }
    }
}
