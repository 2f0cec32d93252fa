/*
 * Drives the SDK against the stub server to check offline messaging. A consumer message sent while
 * the socket is closed is stored OFFLINE under OFFLINE_DIALOG; after reconnecting, it is sent once
 * into a new conversation. OfflineMessagingManager is also built by hand with a chosen PCS
 * behaviour, to check what it does while a post-survey dialog is active. Tests read message rows
 * straight from SQLite and compare them with what the stub's agent reports. Waits go through
 * waitFor, which also runs the main looper.
 */
package com.evdedex.messaging.offline

import android.content.ContentValues
import com.evdedex.api.response.types.DialogType
import com.evdedex.infra.CommandCallback
import com.evdedex.infra.ConversationViewParams
import com.evdedex.infra.auth.LPAuthenticationParams
import com.evdedex.infra.database.DatabaseHelper
import com.evdedex.infra.database.tables.FilesTable
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.infra.network.socket.SocketManager
import com.evdedex.infra.network.socket.SocketState
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.RecordingCallback
import com.evdedex.messaging.cache.ConversationsCacheProvider
import com.evdedex.messaging.cache.DialogsCacheProvider
import com.evdedex.messaging.model.Dialog
import com.evdedex.messaging.model.FileMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageState
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import com.evdedex.messaging.offline.api.OfflineMessagesController
import com.evdedex.messaging.provider.FileMessageProviderImpl
import com.evdedex.messaging.provider.FileUploadProgressProviderImpl
import com.evdedex.messaging.next
import com.evdedex.messaging.startMessaging
import com.evdedex.messaging.waitFor
import com.evdedex.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Job 9: messages written while not connected reach the service once connected again. */
@RunWith(RobolectricTestRunner::class)
class OfflineMessagingTest {

    private val brand = "brand-off"
    /**
     * Filled by RecordingCallback; each call to connect takes one line from it.
     */
    private val events = LinkedBlockingQueue<String>()

    private fun start(stub: StubServer): Messaging {
        // The brand is registered with the stub before startMessaging points the SDK at the stub's
        // domain.
        stub.addBrand(brand)
        return startMessaging(stub, RecordingCallback(events))
    }

    private fun connect(messaging: Messaging) {
        messaging.connect(brand, LPAuthenticationParams("auth-off"), ConversationViewParams())
        // Blocks until the next callback line arrives. Any other line first, such as an error,
        // fails the assertion.
        assertEquals("connected $brand", events.next())
    }

    private fun disconnect(messaging: Messaging) {
        // The socket is found by the brand's connection URL and closed directly, and the wait
        // makes sure it reports CLOSED before the test goes on.
        val url = messaging.mAccountsController.getConnectionUrl(brand)
        SocketManager.getInstance().disconnect(url)
        waitFor("the socket closed") { SocketManager.getInstance().getState(url) == SocketState.CLOSED }
    }

    private fun db() = DatabaseHelper.getInstance().writableDatabase

    /**
     * Formats each row as eventId, dialogId and status name, in _id order. The status column holds
     * the MessageState ordinal, which is mapped back through values().
     */
    private fun rows(where: String, vararg args: String): List<String> =
        db().query("messages", arrayOf("eventId", "dialogId", "status"), where, arrayOf(*args), null, null, "_id").use { c ->
            generateSequence { if (c.moveToNext()) "${c.getString(0)} ${c.getString(1)} ${MessageState.values()[c.getInt(2)]}" else null }.toList()
        }

    private fun sendOffline(messaging: Messaging, text: String) {
        val result = LinkedBlockingQueue<String>()
        messaging.sendMessage(brand, brand, text, null, object : CommandCallback {
            override fun onSuccess() { result.add("ok") }
            override fun onFailure(throwable: Throwable) { result.add("failed $throwable") }
        })
        // A failure puts its throwable text in the queue, which then fails the comparison with ok,
        // as does no answer within 10 seconds.
        assertEquals("ok", result.poll(10, TimeUnit.SECONDS))
    }

    @Test
    fun aMessageWrittenOfflineReachesTheServiceOnceAfterReconnecting() {
        StubServer.start().use { stub ->
            val messaging = start(stub)
            connect(messaging)
            // Read while connected; the stub prefixes each message it reports with this originator
            // id.
            val consumer = messaging.getOriginatorId(brand)
            disconnect(messaging)

            // Not connected: kept OFFLINE under the offline dialog, after the offline welcome message.
            sendOffline(messaging, "written offline")
            val kept = rows("dialogId=?", "OFFLINE_DIALOG")
            assertEquals(2, kept.size)
            assertEquals("KEY_WELCOME_DIALOG_ID-wm OFFLINE_DIALOG RECEIVED", kept[0])
            assertTrue(kept[1].endsWith("OFFLINE_DIALOG OFFLINE"))
            // The event id is the first word of the formatted row. It is used to follow the same
            // message after reconnecting.
            val eventId = kept[1].substringBefore(' ')
            assertTrue(messaging.offlineManager.areOfflineMessagesExist())

            // Connected again: a new conversation is opened and the message is sent into it, once.
            connect(messaging)
            val conversation = waitFor("the new conversation") { stub.agent().openConversationOf(consumer) }
            waitFor("the message at the service") { stub.agent().messages(conversation) == listOf("$consumer: written offline") }
            // single() requires exactly one row with that event id. The row is now in the new
            // conversation's dialog and SENT, so no second row was added.
            waitFor("the row sent") { rows("eventId=?", eventId).single() == "$eventId $conversation SENT" }
            // Once sent, the offline messages, the OFFLINE_DIALOG dialog row and the
            // OFFLINE_CONVERSATION row are all gone.
            assertTrue(rows("dialogId=?", "OFFLINE_DIALOG").isEmpty())
            assertEquals(0, db().query("dialogs", null, "dialog_id=?", arrayOf("OFFLINE_DIALOG"), null, null, null).use { it.count })
            assertEquals(0, db().query("conversations", null, "conversationId=?", arrayOf("OFFLINE_CONVERSATION"), null, null, null).use { it.count })
            // Acknowledged, it leaves the pending set.
            waitFor("the pending set emptied") { !PreferenceManager.getInstance().getStringSet("OFFLINE_MESSAGES_EVENTS", brand, HashSet()).contains(eventId) }

            // Another reconnection sends nothing again.
            disconnect(messaging)
            connect(messaging)
            // When nothing is sent there is no event to wait on. So the test sleeps, runs the
            // looper, and checks the service still holds the one message.
            Thread.sleep(1000)
            ShadowLooper.idleMainLooper()
            assertEquals(listOf("$consumer: written offline"), stub.agent().messages(conversation))
        }
    }

    /** A manager over Messaging's own parts, with the PCS behaviour given; Messaging uses it too. */
    private fun manager(messaging: Messaging, pcsBehavior: Int): OfflineMessagingManager {
        // Every member of the controller is delegated to OfflineMessagesControllerImpl except
        // offlineModePCSBehavior, which is fixed to the given value. The result is assigned to
        // messaging.offlineManager, so the SDK's own offline flow uses this manager as well.
        val controller = OfflineMessagesControllerImpl(messaging)
        messaging.offlineManager = OfflineMessagingManager(
            object : OfflineMessagesController by controller {
                override val offlineModePCSBehavior = pcsBehavior
            },
            OfflineConversationRepositoryImpl(ConversationsCacheProvider()),
            OfflineDialogRepositoryImpl(DialogsCacheProvider()),
            OfflineMessagesRepositoryImpl(PreferenceManager.getInstance(), FileMessageProviderImpl(messaging),
                FileUploadProgressProviderImpl(messaging), object : OfflineMessagesRepositoryImpl.OfflineMessagesListener {
                    // These listener callbacks do nothing; the tests check rows and the stub
                    // instead.
                    override fun onUpdateMessages(firstTimestamp: Long, lastTimestamp: Long) {}
                    override fun removeMessageByEventId(eventId: String) {}
                }),
            messaging.welcomeMessageManager)
        return messaging.offlineManager
    }

    /** Stores an OFFLINE consumer message under the offline dialog, as the offline branch does. @return its row id */
    private fun keep(manager: OfflineMessagingManager, eventId: String, type: MessageType = MessageType.CONSUMER): Long {
        // Creates the offline dialog if absent and uses its conversation and dialog ids, so the
        // row lands where the offline flow looks for messages.
        val dialog = manager.getOrCreateOfflineDialog().executeSynchronously()
        // The text is the event id, and that is what the stub later reports as the message body.
        return db().insert("messages", null, ContentValues().apply {
            put("convID", dialog.conversationId); put("dialogId", dialog.dialogId); put("eventId", eventId); put("text", eventId)
            put("type", type.ordinal); put("status", MessageState.OFFLINE.ordinal); put("serverSequence", -1)
            put("originatorId", "consumer"); put("timeStamp", System.currentTimeMillis())
        })
    }

    private fun keepWelcome(manager: OfflineMessagingManager) {
        db().insert("messages", null, ContentValues().apply {
            // Matches the welcome row that the first test found stored ahead of an offline
            // message.
            put("convID", "OFFLINE_CONVERSATION"); put("dialogId", "OFFLINE_DIALOG"); put("eventId", "KEY_WELCOME_DIALOG_ID-wm")
            put("type", MessageType.BRAND.ordinal); put("status", MessageState.RECEIVED.ordinal); put("serverSequence", -4)
            put("timeStamp", 9223372036854775805L); put("text", "welcome")
        })
    }

    /** The survey dialog as the SDK stored it from the conversation change the stub pushed. */
    private fun storedSurvey(messaging: Messaging, dialogId: String): Dialog {
        // Polls until the active dialog is the one the stub opened; the also block then requires
        // it to be a post-survey dialog.
        return waitFor("the survey dialog stored") { messaging.amsDialogs.getActiveDialog()?.takeIf { it.dialogId == dialogId } }
            .also { assertEquals(DialogType.POST_SURVEY, it.dialogType) }
    }

    private fun offlineDialogs() = db().query("dialogs", null, "dialog_id=?", arrayOf("OFFLINE_DIALOG"), null, null, null).use { it.count }

    @Test
    fun withASurveyDialogOpenThePcsBehaviourDecides() {
        StubServer.start().use { stub ->
            val messaging = start(stub)
            connect(messaging)
            val consumer = messaging.getOriginatorId(brand)
            val conversation = stub.agent().openConversation(consumer)
            val survey = storedSurvey(messaging, stub.agent().openPostSurveyDialog(conversation))

            // 1: the offline messages are removed, with the offline welcome message and dialog.
            val clear = manager(messaging, 1)
            keep(clear, "e-drop")
            keepWelcome(clear)
            clear.processOfflineMessages(survey)
            // The removal is asynchronous, so the test polls the dialogs table until the count
            // reaches 0.
            waitFor("the offline dialog cleared") { offlineDialogs() == 0 }
            assertTrue(rows("eventId in (?, ?)", "e-drop", "KEY_WELCOME_DIALOG_ID-wm").isEmpty())
            assertTrue(stub.agent().messages(conversation).isEmpty())

            // 2: the survey dialog is resolved first; the offline messages wait.
            val resolve = manager(messaging, 2)
            keep(resolve, "e-wait")
            resolve.processOfflineMessages(survey)
            // The stub's dialog state shows the close request reached it. The row check after it
            // shows the message was neither moved nor sent.
            waitFor("the survey dialog closed") { stub.agent().dialogState(conversation, survey.dialogId) == "CLOSE" }
            assertEquals(listOf("e-wait OFFLINE_DIALOG OFFLINE"), rows("dialogId=?", "OFFLINE_DIALOG"))
            assertTrue(stub.agent().messages(conversation).isEmpty())
        }
    }

    @Test
    fun behaviourZeroSendsEachMessageOnceSkippingPendingAndUploadingOnes() {
        StubServer.start().use { stub ->
            val messaging = start(stub)
            connect(messaging)
            val consumer = messaging.getOriginatorId(brand)
            val conversation = stub.agent().openConversation(consumer)
            val survey = storedSurvey(messaging, stub.agent().openPostSurveyDialog(conversation))
            // Four rows follow. e-text is plain. e-pending's event id is put in the pending set.
            // e-file has a stored file record. e-uploading's row id is marked as an upload in
            // progress.
            val send = manager(messaging, 0)

            keep(send, "e-text")
            keep(send, "e-pending")
            val file = keep(send, "e-file", MessageType.CONSUMER_IMAGE)
            messaging.amsFiles.addFile(file, FileMessage("preview", "jpg", "/photo.jpg", "swift/photo.jpg", FilesTable.LoadStatus.NOT_STARTED)).executeSynchronously()
            val uploading = keep(send, "e-uploading", MessageType.CONSUMER_IMAGE)
            messaging.mInProgressUploadMessageRowIds.add(uploading)
            // The same preference set the first test saw emptied on acknowledgement; e-pending is
            // placed in it beforehand.
            PreferenceManager.getInstance().setStringsSet("OFFLINE_MESSAGES_EVENTS", brand, setOf("e-pending"))

            // 0: sent as usual, text and file forms; a pending event id and an upload in progress are not.
            send.processOfflineMessages(survey)
            // Two messages arrive: the text first, then the file's.
            waitFor("two messages at the service") { stub.agent().messages(conversation).size == 2 }
            assertEquals("$consumer: e-text", stub.agent().messages(conversation)[0])
            val pending = PreferenceManager.getInstance().getStringSet("OFFLINE_MESSAGES_EVENTS", brand, HashSet())
            assertTrue(pending.contains("e-pending"))
            assertFalse(pending.contains("e-uploading"))
            // e-uploading is not added to the pending set. Its row stays OFFLINE but now carries
            // the survey's dialog id, so it was moved without being sent.
            assertEquals(listOf("e-uploading ${survey.dialogId} OFFLINE"), rows("eventId=?", "e-uploading"))

            // Run again, nothing is sent twice.
            send.processOfflineMessages(survey)
            // The sleep gives any duplicate send time to arrive before the count is checked again.
            Thread.sleep(1000)
            assertEquals(2, stub.agent().messages(conversation).size)
        }
    }
}
