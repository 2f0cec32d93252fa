package com.evdedex.messaging.offline

import android.content.ContentValues
import com.evdedex.api.response.types.DialogState
import com.evdedex.infra.Infra
import com.evdedex.infra.database.DatabaseHelper
import com.evdedex.infra.database.tables.FilesTable
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.cache.ConversationsCacheProvider
import com.evdedex.messaging.cache.DialogsCacheProvider
import com.evdedex.messaging.model.FileMessage
import com.evdedex.messaging.model.MessagingChatMessage.MessageState
import com.evdedex.messaging.model.MessagingChatMessage.MessageType
import com.evdedex.messaging.provider.FileMessageProviderImpl
import com.evdedex.messaging.provider.FileUploadProgressProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The offline dialog and messages repositories over the real database.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineRepositoriesTest {

    /**
     * Each (firstTimestamp, lastTimestamp) pair the listener is given; the messages test expects
     * exactly one pair after the move.
     */
    private val updates = mutableListOf<Pair<Long, Long>>()
    /**
     * Event ids forwarded to removeMessageByEventId, in call order.
     */
    private val removed = mutableListOf<String>()
    /**
     * Comma-separated row ids returned as in-progress uploads; the messages test changes it
     * between loads to hide rows from loadOfflineMessagesExcept.
     */
    private var uploading = ""

    @Before
    fun setUp() {
        // Runs before each test, so Infra is initialised with the Robolectric application before
        // the helpers below reach the database and factories through their singletons.
        Infra.instance.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Gives the same database the repositories read, so rows inserted here are visible to them.
     */
    private fun db() = DatabaseHelper.getInstance().writableDatabase

    /**
     * A new repository on each call; the anonymous objects read and write this test's fields, so a
     * new value in `uploading` applies to the next load without rebuilding.
     */
    private fun messagesRepository() = OfflineMessagesRepositoryImpl(
        PreferenceManager.getInstance(),
        FileMessageProviderImpl(MessagingFactory.getInstance().controller),
        object : FileUploadProgressProvider {
            override fun getInProgressUploadMessageRowIdsString() = uploading
        },
        object : OfflineMessagesRepositoryImpl.OfflineMessagesListener {
            override fun onUpdateMessages(firstTimestamp: Long, lastTimestamp: Long) { updates += firstTimestamp to lastTimestamp }
            override fun removeMessageByEventId(eventId: String) { removed += eventId }
        })

    /**
     * Stores enum ordinals, serverSequence -1 and originator "consumer", and returns the new row
     * id, which the test later uses as a file owner and as an uploading id.
     */
    private fun insertMessage(dialogId: String, eventId: String, type: MessageType, state: MessageState, time: Long): Long =
        db().insert("messages", null, ContentValues().apply {
            put("convID", "OFFLINE_CONVERSATION"); put("dialogId", dialogId); put("eventId", eventId); put("text", eventId)
            put("type", type.ordinal); put("status", state.ordinal); put("serverSequence", -1)
            put("originatorId", "consumer"); put("timeStamp", time)
        })

    @Test
    fun offlineDialogIsCreatedOnceFoundAgainAndCleared() {
        val cache = DialogsCacheProvider()
        val repository = OfflineDialogRepositoryImpl(cache)
        val dialog = repository.getOrCreateOfflineDialog("b1", "b1", "OFFLINE_CONVERSATION", 0L)
        assertEquals("OFFLINE_DIALOG", dialog.dialogId)
        assertEquals(DialogState.OFFLINE, dialog.state)
        // A second call for the same brand and target returns the same instance rather than a new
        // dialog.
        assertSame(dialog, repository.getOrCreateOfflineDialog("b1", "b1", "OFFLINE_CONVERSATION", 0L))

        // A new cache (a restart) finds the stored row instead of creating a second one.
        val reread = OfflineDialogRepositoryImpl(DialogsCacheProvider()).getOrCreateOfflineDialog("b1", "b1", "OFFLINE_CONVERSATION", 0L)
        // A repository over an empty cache still returns the stored conversation id, and the
        // dialogs table holds a single row.
        assertEquals("OFFLINE_CONVERSATION", reread.conversationId)
        assertEquals(1, db().query("dialogs", null, null, null, null, null, null).use { it.count })

        // The placeholder never counts as the real active dialog; an open server dialog does.
        assertNull(repository.queryRealActiveDialog("b1"))
        // An OPEN dialog for b1 gives queryRealActiveDialog a real dialog to return in place of
        // null.
        db().insert("dialogs", null, ContentValues().apply {
            put("dialog_id", "d-real"); put("conversation_id", "c-real"); put("brand_id", "b1"); put("target_id", "b1")
            put("state", DialogState.OPEN.ordinal); put("dialog_type", "MAIN"); put("channel_type", "MESSAGING")
        })
        assertEquals("d-real", repository.queryRealActiveDialog("b1")!!.dialogId)

        // The placeholder must leave both the cache and the table, while d-real stays.
        repository.clearOfflineDialog("b1")
        assertNull(cache.getDialogById("OFFLINE_DIALOG"))
        assertEquals(1, db().query("dialogs", null, "dialog_id=?", arrayOf("d-real"), null, null, null).use { it.count })
        assertEquals(0, db().query("dialogs", null, "dialog_id=?", arrayOf("OFFLINE_DIALOG"), null, null, null).use { it.count })
    }

    @Test
    fun offlineConversationIsReusedOnlyForItsTargetAndBrand() {
        val repository = OfflineConversationRepositoryImpl(ConversationsCacheProvider())
        val first = repository.getOrCreateOfflineConversation("b1", "b1", 0L)
        assertSame(first, repository.getOrCreateOfflineConversation("b1", "b1", 0L))
        val other = repository.getOrCreateOfflineConversation("b2", "b2", 0L)
        assertEquals("b2" to "b2", other.targetId to other.brandId)
    }

    @Test
    fun offlineMessagesAreFoundMovedLoadedAndTheirPendingSetKept() {
        // The placeholder dialog for b1 must exist before rows point at OFFLINE_DIALOG; the next
        // insert adds the open real dialog they move to.
        OfflineDialogRepositoryImpl(DialogsCacheProvider()).getOrCreateOfflineDialog("b1", "b1", "OFFLINE_CONVERSATION", 0L)
        db().insert("dialogs", null, ContentValues().apply {
            put("dialog_id", "d-real"); put("brand_id", "b1"); put("target_id", "b1"); put("state", DialogState.OPEN.ordinal)
        })
        val repository = messagesRepository()
        assertFalse(repository.areOfflineMessagesExists("b1"))
        val firstRow = insertMessage("OFFLINE_DIALOG", "e1", MessageType.CONSUMER, MessageState.OFFLINE, 100)
        val imageRow = insertMessage("OFFLINE_DIALOG", "e2", MessageType.CONSUMER_IMAGE, MessageState.OFFLINE, 200)
        insertMessage("OFFLINE_DIALOG", "e3", MessageType.CONSUMER, MessageState.OFFLINE, 300)
        // The AGENT row moves with the others and its 400 sets the end of the span, but it never
        // appears among the loaded messages.
        insertMessage("OFFLINE_DIALOG", "agent", MessageType.AGENT, MessageState.OFFLINE, 400)
        // Attaches a file to the image row, so the loaded CONSUMER_IMAGE entry carries a
        // fileMessage with /a.jpg.
        MessagingFactory.getInstance().controller.amsFiles
            .addFile(imageRow, FileMessage(null, "jpg", "/a.jpg", null, FilesTable.LoadStatus.NOT_STARTED)).executeSynchronously()
        assertTrue(repository.areOfflineMessagesExists("b1"))
        assertFalse(repository.areOfflineMessagesExists("b2"))

        // Moving them to the real dialog tells the listener their time span.
        repository.updateOfflineMessagesDialogId("d-real")
        // The four moved rows have timestamps 100, 200, 300 and 400, so the single callback spans
        // 100 to 400.
        assertEquals(listOf(100L to 400L), updates)
        assertFalse(repository.areOfflineMessagesExists("b1"))

        // Loaded: consumer messages only, except the pending event ids and rows still uploading;
        // a file message comes with its file.
        uploading = ""
        // e3 is excluded by event id, the agent row by its type, leaving e1 and e2.
        val loaded = repository.loadOfflineMessagesExcept("b1", setOf("e3"))
        assertEquals(listOf("e1", "e2"), loaded.map { it.messagingChatMessage.eventId })
        assertEquals("/a.jpg", loaded[1].fileMessage!!.localUrl)
        assertNull(loaded[0].fileMessage)
        // The image row's id marks it as uploading, so e2 drops out and e3, no longer excluded,
        // returns.
        uploading = imageRow.toString()
        assertEquals(listOf("e1", "e3"), repository.loadOfflineMessagesExcept("b1", emptySet()).map { it.messagingChatMessage.eventId })
        // With both row ids listed, e1 and e2 are hidden and only e3 remains.
        uploading = "$firstRow,$imageRow"
        assertEquals(listOf("e3"), repository.loadOfflineMessagesExcept("b1", emptySet()).map { it.messagingChatMessage.eventId })

        // The pending set is stored per brand, read, and emptied with its rows.
        repository.setPendingOfflineMessages("b1", mutableSetOf("e1", "e2"))
        // The set is kept per brand, so the same event id is not pending for b2.
        assertTrue(repository.isMessagePending("b1", "e1"))
        assertFalse(repository.isMessagePending("b2", "e1"))
        // Besides emptying b1's set, this deletes the message rows for e1 and e2, as the count
        // below checks.
        repository.removePendingOfflineMessages("b1")
        assertTrue(repository.getPendingOfflineMessages("b1").isEmpty())
        assertEquals(0, db().query("messages", null, "eventId in (?, ?)", arrayOf("e1", "e2"), null, null, null).use { it.count })

        // The repository passes the event id straight to the listener's removeMessageByEventId.
        repository.removeMessage("e3")
        assertEquals(listOf("e3"), removed)
    }
}
