/*
 * Checks which first message, if any, is placed before a brand's next conversation. An open
 * conversation gets none. The first conversation gets the welcome message, and later ones get it
 * only when it is set for every conversation. A clicked, unexpired proactive push comes ahead of
 * both. firstMessages clears the rows kept under the welcome conversation id, calls
 * showInitialMessageIfNeeded with the given conversations, and reads back the texts stored for the
 * brand, so each call sees only its own output. Welcome message settings and push preferences
 * persist between calls, so the test resets them at its end.
 */
package com.evdedex.messaging

import com.evdedex.api.response.types.ConversationState
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.infra.model.LPWelcomeMessage
import com.evdedex.infra.model.PushMessage
import com.evdedex.infra.model.types.NotificationType
import com.evdedex.infra.preferences.PushMessagePreferences
import com.evdedex.messaging.model.AmsConversations
import com.evdedex.messaging.model.ConversationData
import com.evdedex.messaging.utils.showInitialMessageIfNeeded
import com.evdedex.messaging.wm.WelcomeMessageManager
import com.evdedex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue

/** Job 12: the welcome or proactive first message of a conversation. */
@RunWith(RobolectricTestRunner::class)
class InitialMessageTest {

    private val brandId = "brand-welcome"

    /**
     * Connects one consumer and checks its connected event. The queue is local because no later
     * event is read from it.
     */
    private fun connect(stub: StubServer): Messaging {
        val events = LinkedBlockingQueue<String>()
        val messaging = startMessaging(stub, RecordingCallback(events))
        messaging.connect(brandId, LPAuthenticationParams("welcome-consumer"), ConversationViewParams())
        assertEquals("connected $brandId", events.next())
        return messaging
    }

    /**
     * A conversation with only an id and a state, giving ids such as c-OPEN and c-CLOSE.
     */
    private fun conversation(state: ConversationState) = ConversationData().apply {
        conversationId = "c-$state"
        this.state = state
    }

    /** Shows the first message if needed, and returns the texts now shown before the brand's next conversation. */
    private fun Messaging.firstMessages(ums: List<ConversationData>): List<String> {
        val messages = DatabaseTable("messages")
        // Clearing first keeps a message shown by an earlier call from counting for this one.
        messages.removeAll("convID=?", arrayOf(AmsConversations.KEY_WELCOME_CONVERSATION_ID))
        showInitialMessageIfNeeded(ums, null)
        drainDatabase()
        // Reads only the rows under the welcome id whose originatorId is the brand id, in the
        // order the cursor returns them.
        return messages.query(arrayOf("text"), "convID=? and originatorId=?", arrayOf(AmsConversations.KEY_WELCOME_CONVERSATION_ID, brandId),
            null, null, null).use { cursor -> generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList() }
    }

    @Test
    fun theFirstMessageIsTheWelcomeMessageOrAClickedProactiveMessage() {
        StubServer.start().use { stub ->
            stub.addBrand(brandId)
            val messaging = connect(stub)
            val open = conversation(ConversationState.OPEN)
            val closed = conversation(ConversationState.CLOSE)

            // an open conversation gets none; the first conversation gets the welcome message
            assertEquals(emptyList<String>(), messaging.firstMessages(listOf(open)))
            // An empty list stands for a brand with no conversations yet.
            assertEquals(listOf("Hi, welcome! How can we help you today?"), messaging.firstMessages(emptyList()))

            // a later conversation gets it only when it is set for every conversation
            assertEquals(emptyList<String>(), messaging.firstMessages(listOf(closed)))
            WelcomeMessageManager.setWelcomeMessage(RuntimeEnvironment.getApplication(), brandId,
                LPWelcomeMessage("Welcome back!").apply { messageFrequency = LPWelcomeMessage.MessageFrequency.EVERY_CONVERSATION })
            assertEquals(listOf("Welcome back!"), messaging.firstMessages(listOf(closed)))

            // the proactive message of a clicked, unexpired push comes first, and counts as shown
            val now = System.currentTimeMillis()
            // Valid from now for one hour (3 600 000 ms).
            PushMessagePreferences.cachePushMessage(PushMessage("p-1", brandId, "20% off today", now, now + 3_600_000, NotificationType.PROACTIVE))
            PushMessagePreferences.clickedNotificationId = "p-1"
            assertEquals(listOf("20% off today"), messaging.firstMessages(listOf(closed)))
            // Showing the proactive message clears the clicked notification id.
            assertNull(PushMessagePreferences.clickedNotificationId)

            // an expired one, or a regular notification, gives way to the welcome message
            PushMessagePreferences.cachePushMessage(PushMessage("p-2", brandId, "Old offer", now - 7_200_000, now - 3_600_000, NotificationType.PROACTIVE))
            PushMessagePreferences.clickedNotificationId = "p-2"
            assertEquals(listOf("Welcome back!"), messaging.firstMessages(listOf(closed)))
            PushMessagePreferences.cachePushMessage(PushMessage("p-3", brandId, "Your reply", now, 0, NotificationType.REGULAR))
            PushMessagePreferences.clickedNotificationId = "p-3"
            assertEquals(listOf("Welcome back!"), messaging.firstMessages(listOf(closed)))
            // Resets the shared state so later tests start with no clicked push and no custom
            // welcome message.
            PushMessagePreferences.clickedNotificationId = null
            WelcomeMessageManager.setWelcomeMessage(RuntimeEnvironment.getApplication(), brandId, null)
        }
    }
}
