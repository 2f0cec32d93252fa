package com.evdedex.messaging

import com.evdedex.api.response.model.DialogData
import com.evdedex.api.response.model.MultiDialog
import com.evdedex.api.response.types.DialogState
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.ICallback
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.database.DatabaseTable
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.messaging.commands.tasks.BaseAmsSocketConnectionCallback
import com.evdedex.messaging.commands.tasks.QueryCobrowseDialogStateCommand
import com.evdedex.messaging.model.AmsMessages
import com.evdedex.messaging.model.ConversationData
import com.evdedex.messaging.model.Dialog
import com.evdedex.messaging.network.socket.requests.CloseCobrowseDialogRequest
import com.evdedex.stubs.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

/** Job 8: a cobrowse dialog the agent opens is broadcast, saved to history with its sequence, and closed. */
@RunWith(RobolectricTestRunner::class)
class CobrowseTest {

    private val brandId = "brand-cobrowse"
    private val events = LinkedBlockingQueue<String>()

    private fun connect(stub: StubServer): Messaging {
        stub.addBrand(brandId)
        val messaging = startMessaging(stub, RecordingCallback(events))
        messaging.connect(brandId, LPAuthenticationParams("auth-code-cobrowse"), ConversationViewParams())
        assertEquals("connected $brandId", events.next())
        return messaging
    }

    /** the dialog's row: channel type, conversation id and last sequence, or null */
    private fun dialogRow(dialogId: String): String? =
        DatabaseTable("dialogs").rawQuery("SELECT channel_type, conversation_id, last_server_sequence FROM dialogs WHERE dialog_id=?", dialogId)
            .use { if (it.moveToFirst()) "${it.getString(0)} ${it.getString(1)} ${it.getInt(2)}" else null }

    private fun cobrowseDialog(conversationId: String, dialogId: String) = Dialog(brandId, brandId).apply {
        this.conversationId = conversationId
        this.dialogId = dialogId
        channelType = MultiDialog.ChannelType.COBROWSE
        state = DialogState.OPEN
        startTimestamp = System.currentTimeMillis()
    }

    private fun query(messaging: Messaging, conversation: ConversationData, dialog: Dialog) {
        QueryCobrowseDialogStateCommand(messaging, brandId, conversation, dialog, true).apply {
            setResponseCallBack(object : BaseAmsSocketConnectionCallback {
                override fun onTaskSuccess() { events.add("query done") }
                override fun onTaskError(type: SocketTaskType?, exception: Throwable?) { events.add("query failed $type") }
            })
        }.execute()
        assertEquals("query done", events.next())
    }

    @Test
    fun aCobrowseDialogIsBroadcastSavedSequencedAndClosed() {
        StubServer.start().use { stub ->
            val messaging = connect(stub)
            val agent = stub.agent()
            val conversationId = agent.openConversation(messaging.getOriginatorId(brandId))
            val broadcasts = listen("LPMessagingDialog\\COBROWSE", AmsMessages.BROADCAST_UPDATE_MESSAGES)

            // the agent opens a cobrowse dialog: the conversation change carries it with its metadata
            val metaData = JSONObject().put("mode", "SHARED").put("sessionState", "INVITED")
            val cobrowseId = agent.openCobrowseDialog(conversationId, metaData)
            val opened = broadcasts.await("LPMessagingDialog\\COBROWSE")
            assertEquals(metaData.toString(), JSONObject(opened.getStringExtra("message")!!).toString())

            // the conversation's dialogs as the service lists them; the stored cobrowse copy has no metadata yet
            val conversation = ConversationData().apply {
                this.conversationId = conversationId
                dialogs = arrayOf(
                    DialogData(JSONObject().put("dialogId", conversationId).put("dialogType", "MAIN")
                        .put("channelType", "MESSAGING").put("state", "OPEN")),
                    DialogData(JSONObject().put("dialogId", cobrowseId).put("channelType", "COBROWSE").put("state", "OPEN")))
            }
            val dialog = cobrowseDialog(conversationId, cobrowseId)
            query(messaging, conversation, dialog)
            assertEquals(0, dialog.lastServerSequence)
            // saved, then sequenced, on the database thread
            waitFor("the cobrowse dialog row, sequenced") { dialogRow(cobrowseId)?.takeIf { it == "COBROWSE $conversationId 0" } }
            val update = broadcasts.await(AmsMessages.BROADCAST_UPDATE_MESSAGES)
            assertEquals(conversationId, update.getStringExtra(AmsMessages.KEY_CONVERSATION_ID))

            // a cobrowse dialog whose stored copy has metadata already is only sequenced, not saved again
            val known = ConversationData().apply {
                this.conversationId = conversationId
                dialogs = arrayOf(conversation.dialogs[0], DialogData(JSONObject().put("dialogId", "cobrowse-2")
                    .put("channelType", "COBROWSE").put("metaData", metaData)))
            }
            val second = cobrowseDialog(conversationId, "cobrowse-2")
            query(messaging, known, second)
            assertEquals(0, second.lastServerSequence)
            assertNull(dialogRow("cobrowse-2"))

            // the consumer closes the dialog at the service, which answers with its code
            val socketUrl = messaging.mAccountsController.getConnectionUrl(brandId)
            val closed = object : ICallback<Int, Exception> {
                override fun onSuccess(value: Int?) { events.add("closed $value") }
                override fun onError(exception: Exception?) { events.add("close failed ${exception?.message}") }
            }
            SocketManager.getInstance().send(CloseCobrowseDialogRequest(socketUrl, cobrowseId, conversationId,
                JSONObject().put("sessionState", "CLOSED"), closed))
            assertEquals("closed 200", events.next())
            // the stub now lists it closed with the consumer's metadata
            val closedChange = waitFor("the closed dialog's broadcast") {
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
}
