/*
 * Checks how conversation change notifications turn into rows in the conversations and messages
 * tables, callback events and TTR broadcasts. agentOpensAnswersAndClosesAConversation follows one
 * conversation at the stub from open through close and then a history fetch.
 * ttrShownCountsDownToTheManualTimeInLocalTime drives a TTRManager with no server.
 * rulesOfTheChangeHandler feeds hand-built notifications straight into a handler subclass, with no
 * socket. Rows are read back with raw SQL through conversationRow and messages, and drainDatabase
 * is called between a change and the row checks.
 */
package com.evdedex.messaging

import android.content.ContentValues
import android.os.Looper
import com.evdedex.api.response.types.CSAT
import com.evdedex.api.response.types.CloseReason
import com.evdedex.api.response.types.ConversationState
import com.evdedex.api.response.types.TTRType
import com.evdedex.api.sdk.LPConversationData
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.model.TTRManager
import com.evdedex.messaging.model.TimeBundle
import com.evdedex.messaging.network.socket.ExConversationChangeNotificationResponseHandler
import com.evdedex.stubs.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue

/** Job 6: conversation changes pushed by the server, stored, raised, and their messages fetched. */
@RunWith(RobolectricTestRunner::class)
class ConversationChangesTest {

    private val events = LinkedBlockingQueue<String>()

    /**
     * The stub defaults to null for the test that needs no server. The callback records started
     * events with the conversation id, and resolved events with the id and the close reason.
     */
    private fun start(stub: StubServer? = null): Messaging = startMessaging(stub, object : RecordingCallback(events) {
        override fun onConversationStarted(convData: LPConversationData?) { events.add("started ${convData?.id}") }
        override fun onConversationResolved(convData: LPConversationData?) { events.add("resolved ${convData?.id} ${convData?.closeReason}") }
    })

    /**
     * Returns every column of the conversation's row as a string, or an empty map when no row
     * exists; the tests use the empty map to show a change was dropped. Integer columns such as
     * state come back as text, which is why the asserts compare against ordinal.toString().
     */
    private fun conversationRow(conversationId: String): Map<String, String?> =
        DatabaseTable("conversations").rawQuery("select * from conversations where conversationId = ?", conversationId).use { c ->
            if (!c.moveToFirst()) emptyMap() else c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) }
        }

    private fun messages(conversationId: String): List<String> =
        DatabaseTable("messages").rawQuery("select type, text from messages where convID = ? order by _id", conversationId).use { c ->
            generateSequence { if (c.moveToNext()) MessagingChatMessage.MessageType.values()[c.getInt(0)].name + ": " + c.getString(1) else null }.toList()
        }

    @Test
    fun agentOpensAnswersAndClosesAConversation() {
        StubServer.start().use { stub ->
            stub.addBrand("conv-brand")
            val messaging = start(stub)
            messaging.connect("conv-brand", LPAuthenticationParams(), ConversationViewParams())
            assertEquals("connected conv-brand", events.next())
            // the first notification (no conversations yet) brings the connection up to date
            waitFor("connection updated") { messaging.mConnectionController.isUpdated("conv-brand") }

            // Taken before the conversation opens. With before = 1 000 000, the effective TTR
            // checked below must lie between 1 600 000 and now + 600 000.
            val before = System.currentTimeMillis()
            val agent = stub.agent()
            val conversationId = agent.openConversation(messaging.getOriginatorId("conv-brand"))
            assertEquals("started $conversationId", events.next())
            drainDatabase()
            assertEquals(ConversationState.OPEN.ordinal.toString(), conversationRow(conversationId)["state"])
            assertEquals(TTRType.NORMAL.ordinal.toString(), conversationRow(conversationId)["ttr_type"])
            // the stub's TTR (600 s) reached the conversation's TTRManager as the effective TTR
            val effectiveTTR = PreferenceManager.getInstance().getLongValue("EFFECTIVE_TTR", "conv-brand", -1)
            assertTrue("$effectiveTTR", effectiveTTR >= before + 600_000 && effectiveTTR <= System.currentTimeMillis() + 600_000)

            // The agent that opened the conversation is stored as its assigned agent.
            assertEquals(agent.id(), conversationRow(conversationId)["assignedAgentId"])
            agent.sendMessage(conversationId, "Hello, how can I help?")
            waitFor("agent message stored") { messages(conversationId) == listOf("AGENT: Hello, how can I help?") }

            agent.closeConversation(conversationId)
            // The close reason is AGENT because the agent closed the conversation.
            assertEquals("resolved $conversationId AGENT", events.next())
            drainDatabase()
            val closed = conversationRow(conversationId)
            assertEquals(ConversationState.CLOSE.ordinal.toString(), closed["state"])
            assertEquals(CloseReason.AGENT.ordinal.toString(), closed["close_reason"])
            // A close without a CSAT rate leaves the status NOT_SHOWN. The LOCKED change in
            // rulesOfTheChangeHandler carries csatRate 5 and is stored as SHOWN.
            assertEquals(CSAT.CSAT_SHOW_STATUS.NOT_SHOWN.csatValue.toString(), closed["showed_csat"])
            // Closing also stores a resolved system message as the conversation's last message.
            waitFor("resolved message") { messages(conversationId).last() == "SYSTEM_RESOLVED: The conversation was resolved" }

            // after a restart, a conversation whose messages this device never stored (last sequence -1)
            // gets them from the history service when the consumer scrolls back to it
            messaging.amsConversations.clear()
            // Only the agent's messages are removed, so the resolved message stays and the fetch
            // must bring back the agent's message.
            DatabaseTable("messages").removeAll("convID=? and type=?", arrayOf(conversationId, MessagingChatMessage.MessageType.AGENT.ordinal.toString()))
            DatabaseTable("conversations").update(ContentValues().apply { put("last_server_sequence", -1) }, "conversationId=?", arrayOf(conversationId))
            // The brand has only this one conversation, so it is the one the previous-conversation
            // lookup must return.
            assertEquals(conversationId, messaging.amsConversations.fetchPreviousConversation("conv-brand").executeSynchronously()?.conversationServerId)
            waitFor("history stored") { "AGENT: Hello, how can I help?" in messages(conversationId) }
            // Waiting for the semaphore column to return to "0" keeps the sequence check below
            // from reading the row mid-fetch.
            waitFor("fetch ended") { conversationRow(conversationId)["updating_in_progress_semaphore"] == "0" }
            // The history holds one agent message, and the stored last sequence becomes 0.
            assertEquals("0", conversationRow(conversationId)["last_server_sequence"])
            // Nothing was recorded beyond the events already read, so the restore raised no
            // started or resolved event.
            assertTrue(events.isEmpty())
        }
    }

    @Test
    fun ttrShownCountsDownToTheManualTimeInLocalTime() {
        // There is no stub here: the TTR countdown needs no server.
        start()
        val updates = listen("BROADCAST_UPDATE_CONVERSATION_TTR")
        // The difference between the device and server clocks, here 300 000 ms (five minutes).
        val clockDiff = 5 * 60_000L
        val ttr = TTRManager("ttr-brand")
        // the agent's manual TTR: 10 minutes from now, in the server's time
        val manual = System.currentTimeMillis() - clockDiff + 10 * 60_000
        // The result of calculateEffectiveTTR, given the 600 000 ms TTR and the manual time, goes
        // straight into updateTTR with the same clock difference.
        ttr.updateTTR("ttr-brand", ttr.calculateEffectiveTTR("ttr-brand", 600_000, manual, -1, clockDiff), -1, clockDiff)
        // Runs the main looper ten seconds ahead so the countdown broadcast is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        val shown = updates.await("BROADCAST_UPDATE_CONVERSATION_TTR").getParcelableExtra<TimeBundle>("KEY_CONVERSATION_TTR_TIME")!!
        // Worked through: manual + clockDiff is now + 600 000 ms in local time. After 10 s, 590 s
        // remain, shown as 9 whole minutes.
        assertEquals(9L, shown.diffMinutes)
    }

    /** Feeds notifications to the handler as the socket would. */
    private class Handler(messaging: Messaging) : ExConversationChangeNotificationResponseHandler(messaging) {
        /**
         * Wraps the changes as {"body": {"subscriptionId": ..., "changes": [...]}} and passes the
         * result through parse and then handle. With no changes, the call sends an empty
         * notification.
         */
        fun feed(subscriptionId: String, vararg changes: JSONObject) =
            handle(parse(JSONObject().put("body", JSONObject().put("subscriptionId", subscriptionId).put("changes", JSONArray(changes.toList())))))
    }

    /**
     * Builds one change in the shape the handler reads: a type, plus a result holding convId and
     * conversationDetails. The details carry a state, a start one minute ago, one CONSUMER
     * participant and a NORMAL TTR of 600. extra adds fields, or replaces them, since put
     * overwrites a key.
     */
    private fun change(id: String, type: String = "UPSERT", state: String, extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("type", type).put("result", JSONObject().put("convId", id).put("conversationDetails", JSONObject().apply {
            put("convId", id)
            put("state", state)
            put("startTs", System.currentTimeMillis() - 60_000)
            put("participants", JSONArray().put(JSONObject().put("id", "consumer-r").put("role", "CONSUMER")))
            put("ttr", JSONObject().put("ttrType", "NORMAL").put("value", 600))
            extra()
        }))

    @Test
    fun rulesOfTheChangeHandler() {
        val messaging = start()
        val brand = "rules-brand"
        // The connection exists only in the controller, subscribed as sub-r; no socket is opened
        // for it.
        messaging.mConnectionController.addConnection(brand)
        messaging.mConnectionController.setSubscription(brand, "sub-r")
        messaging.mConnectionController.setFirstNotificationAfterSubscribe(brand, false)
        val handler = Handler(messaging)

        // a notification for a subscription nobody made is dropped
        handler.feed("sub-unknown", change("conv-u", state = "OPEN"))
        drainDatabase()
        // An empty map means no row was written for the dropped change.
        assertEquals(emptyMap<String, String?>(), conversationRow("conv-u"))

        // the first notification of the subscription: the session's first fetch, which updates the connection
        handler.feed("sub-r")
        waitFor("connection updated") { messaging.mConnectionController.isUpdated(brand) }

        // One second in the past, fixed here so close_time can be compared exactly.
        val ended = System.currentTimeMillis() - 1_000
        // Reset so that the wait at the end proves this batch updated the connection again.
        messaging.mConnectionController.getConnection(brand).setIsUpdated(false)
        handler.feed("sub-r",
            // LOCKED is stored as CLOSE, with its close reason, time and CSAT
            change("conv-locked", state = "LOCKED") { put("endTs", ended).put("closeReason", "AGENT").put("csatRate", 5) },
            // a change without details, or other than UPSERT, is dropped
            JSONObject().put("type", "UPSERT").put("result", JSONObject().put("convId", "conv-nodetails")),
            change("conv-delete", type = "DELETE", state = "OPEN"))
        assertEquals("resolved conv-locked AGENT", events.next())
        drainDatabase()
        val locked = conversationRow("conv-locked")
        assertEquals(ConversationState.CLOSE.ordinal.toString(), locked["state"])
        assertEquals(CloseReason.AGENT.ordinal.toString(), locked["close_reason"])
        assertEquals(ended.toString(), locked["close_time"])
        // Because this change carries a csatRate, the stored CSAT status is SHOWN.
        assertEquals(CSAT.CSAT_SHOW_STATUS.SHOWN.csatValue.toString(), locked["showed_csat"])
        assertEquals(emptyMap<String, String?>(), conversationRow("conv-nodetails"))
        assertEquals(emptyMap<String, String?>(), conversationRow("conv-delete"))
        // None of these changes left an active conversation for the brand, since the only stored
        // one is closed.
        assertNull(messaging.amsConversations.getConversation(brand))
        // the messages of conv-locked cannot be queried here (no socket); the failed query still ends the update
        waitFor("connection updated after the failed query") { messaging.mConnectionController.isUpdated(brand) }
    }
}
