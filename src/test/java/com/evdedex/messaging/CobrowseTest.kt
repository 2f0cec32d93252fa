package com.evdedex.messaging

import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.messaging.model.AmsMessages
import com.evdedex.messaging.network.socket.requests.CloseCobrowseDialogRequest
import com.evdedex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

/** Job 8: a cobrowse dialog the agent opens is broadcast and closed; one of a closed history conversation is saved with its sequence. */
@RunWith(RobolectricTestRunner::class)
class CobrowseTest {

    private val brandId = "brand-cobrowse"
    /**
     * Every callback adds one line to this queue; the tests read them in order, so an unread line
     * shifts every later assertion.
     */
    private val events = LinkedBlockingQueue<String>()

    private fun connect(stub: StubServer): Messaging {
        stub.addBrand(brandId)
        val messaging = startMessaging(stub, RecordingCallback(events))
        messaging.connect(brandId, LPAuthenticationParams("auth-code-cobrowse"), ConversationViewParams())
        // The originator id and connection url read below are used only after this line confirms
        // the connect chain has ended.
        assertEquals("connected $brandId", events.next())
        return messaging
    }

    /** the dialog's row: channel type, conversation id and last sequence, or null */
    private fun dialogRow(dialogId: String): String? =
        DatabaseTable("dialogs").rawQuery("SELECT channel_type, conversation_id, last_server_sequence FROM dialogs WHERE dialog_id=?", dialogId)
            .use { if (it.moveToFirst()) "${it.getString(0)} ${it.getString(1)} ${it.getInt(2)}" else null }

    @Test
    fun aCobrowseDialogIsBroadcastAndClosed() {
        StubServer.start().use { stub ->
            val messaging = connect(stub)
            val agent = stub.agent()
            val conversationId = agent.openConversation(messaging.getOriginatorId(brandId))
            // Listening starts before the dialog opens, so the broadcast of its opening cannot be
            // missed.
            val broadcasts = listen("LPMessagingDialog\\COBROWSE", AmsMessages.BROADCAST_UPDATE_MESSAGES)

            // the agent opens a cobrowse dialog: the conversation change carries it with its metadata
            val metaData = JSONObject().put("mode", "SHARED").put("sessionState", "INVITED")
            val cobrowseId = agent.openCobrowseDialog(conversationId, metaData)
            val opened = broadcasts.await("LPMessagingDialog\\COBROWSE")
            // The extra holds the metadata as JSON text; both sides are re-serialised so the
            // comparison does not rest on spacing.
            assertEquals(metaData.toString(), JSONObject(opened.getStringExtra("message")!!).toString())

            // the consumer closes the dialog at the service, which answers with its code
            val socketUrl = messaging.mAccountsController.getConnectionUrl(brandId)
            // Both closes share this callback: success records the service's code, failure the
            // exception message, which here holds the code (404 below).
            val closed = object : ICallback<Int, Exception> {
                override fun onSuccess(value: Int?) { events.add("closed $value") }
                override fun onError(exception: Exception?) { events.add("close failed ${exception?.message}") }
            }
            SocketManager.getInstance().send(CloseCobrowseDialogRequest(socketUrl, cobrowseId, conversationId,
                JSONObject().put("sessionState", "CLOSED"), closed))
            assertEquals("closed 200", events.next())
            // the stub now lists it closed with the consumer's metadata
            val closedChange = waitFor("the closed dialog's broadcast") {
                // The opening broadcast is still held, so the closing one is picked by its CLOSED
                // state, not by order.
                broadcasts.filter { it.action == "LPMessagingDialog\\COBROWSE" }
                    .firstOrNull { it.getStringExtra("message")?.contains("CLOSED") == true }
            }
            assertEquals("CLOSED", JSONObject(closedChange.getStringExtra("message")!!).getString("sessionState"))

            // a dialog the service does not know is refused with its code
            SocketManager.getInstance().send(CloseCobrowseDialogRequest(socketUrl, "no-such-dialog", conversationId,
                JSONObject(), closed))
            assertEquals("close failed 404", events.next())
        }
    }

    @Test
    fun theCobrowseDialogOfAClosedHistoryConversationIsSavedWithItsSequence() {
        StubServer.start().use { stub ->
            // before this install, the consumer's conversation held two cobrowse dialogs, one of them with metadata
            val agent = stub.agent()
            // The consumer's id comes from the stub before the app connects, so the conversation
            // is already history when connect runs.
            val conversationId = agent.openConversation(stub.consumer(brandId, "auth-code-cobrowse"))
            val cobrowseId = agent.openCobrowseDialog(conversationId, null)
            val withMetaData = agent.openCobrowseDialog(conversationId, JSONObject().put("mode", "SHARED"))
            agent.closeConversation(conversationId)

            // the first conversations notification asks the history service, and its cobrowse dialog is saved and sequenced
            connect(stub)
            // takeIf keeps the wait going until the row holds sequence 0, not just until it
            // exists, e.g. "COBROWSE <conversationId> 0".
            waitFor("the cobrowse dialog row, sequenced") { dialogRow(cobrowseId)?.takeIf { it == "COBROWSE $conversationId 0" } }
            // one with metadata already is not saved again
            drainDatabase()
            assertNull(dialogRow(withMetaData))
        }
    }
}
