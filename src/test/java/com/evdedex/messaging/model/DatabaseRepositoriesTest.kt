/*
 * Runs the file, message, conversation and consumer repositories and the database command runner
 * against the SQLite database that Infra sets up. Each test writes rows straight through
 * DatabaseHelper, then reads them back through the repositories and through raw queries.
 * Repository writes that run on the database thread are awaited with drainDatabase before their
 * rows are read. Steps meant for the main thread only run once its looper is idled.
 */
package com.evdedex.messaging.model

import android.content.ContentValues
import android.os.Looper
import com.evdedex.api.response.events.ContentEventNotification
import com.evdedex.api.response.types.CloseReason
import com.evdedex.api.response.types.ConversationState
import com.evdedex.api.response.types.TTRType
import com.evdedex.infra.Infra
import com.evdedex.infra.database.DataBaseCommand
import com.evdedex.infra.database.DatabaseHelper
import com.evdedex.infra.database.tables.FilesTable
import com.evdedex.infra.utils.EncryptionVersion
import com.evdedex.messaging.MessagingFactory
import com.evdedex.messaging.drainDatabase
import com.evdedex.messaging.provider.FileMessageProviderImpl
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The repositories over the real SQLite database: files, messages, and the command runner.
 */
@RunWith(RobolectricTestRunner::class)
class DatabaseRepositoriesTest {

    /**
     * A getter, so each use asks the factory for its current controller instead of keeping one
     * captured when the test instance is built.
     */
    private val messaging get() = MessagingFactory.getInstance().controller

    @Before
    fun setUp() {
        // Infra is initialised with the Robolectric application before each test; db() and every
        // repository below then reach the database through it.
        Infra.instance.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Each call asks the helper for its writable database, which the tests use to insert and query
     * rows directly.
     */
    private fun db() = DatabaseHelper.getInstance().writableDatabase

    /**
     * Inserts a message row and returns its row id from SQLiteDatabase.insert, which is -1 on
     * failure. Type and status are stored as enum ordinals. The sequence defaults to -1 and the
     * dialog id to the conversation id.
     */
    private fun insertMessage(convId: String, eventId: String, type: MessagingChatMessage.MessageType,
                              state: MessagingChatMessage.MessageState, sequence: Int = -1, dialogId: String = convId): Long =
        db().insert("messages", null, ContentValues().apply {
            put("convID", convId); put("dialogId", dialogId); put("eventId", eventId); put("text", "hi $eventId")
            put("type", type.ordinal); put("status", state.ordinal); put("serverSequence", sequence)
            put("originatorId", "consumer-1"); put("timeStamp", 1000L); put("contentType", "text_plain")
        })

    @Test
    fun fileIsFoundByItsMessageRowIdAndLocalCopiesByTarget() {
        // The local-path queries join files through messages to conversations and filter on the
        // target, so a conversation row with target b1 is needed.
        db().insert("conversations", null, ContentValues().apply {
            put("conversationId", "c1"); put("brandId", "b1"); put("targetId", "b1"); put("state", 2)
        })
        val imageRow = insertMessage("c1", "e1", MessagingChatMessage.MessageType.CONSUMER_IMAGE, MessagingChatMessage.MessageState.SENT)
        val voiceRow = insertMessage("c1", "e2", MessagingChatMessage.MessageType.CONSUMER_VOICE, MessagingChatMessage.MessageState.SENT)

        val files = messaging.amsFiles
        // addFile returns a command, and executeSynchronously runs it on this thread. Its result
        // is the new file row id, which is checked against the lookup by message row id below.
        val fileRowId = files.addFile(imageRow, FileMessage("preview", "JPG", "/local/a.jpg", "swift/a", FilesTable.LoadStatus.NOT_STARTED))
            .executeSynchronously()
        // The voice file has no preview, so only the image's preview is checked later.
        files.addFile(voiceRow, FileMessage(null, "m4a", "/local/b.m4a", "swift/b", FilesTable.LoadStatus.NOT_STARTED)).executeSynchronously()

        // The provider the offline repository uses reads the same row.
        val byMessage = FileMessageProviderImpl(messaging).getFileByMessageRowId(imageRow)!!
        assertEquals(fileRowId, byMessage.fileRowId)
        assertEquals(imageRow, byMessage.relatedMessageRowID)
        assertEquals("/local/a.jpg", byMessage.localUrl)
        assertEquals("swift/a", byMessage.swiftPath)
        // The lookup by file row id also goes through a command. getFileByMessageRowId returns the
        // file directly, and null for a message row that has none, such as 9999.
        assertEquals("preview", files.getFileByFileRowId(fileRowId).executeSynchronously().preview)
        assertNull(files.getFileByMessageRowId(9999))

        // The joins over files, messages and conversations: oldest local copy first, type filter
        // compared in lower case, other targets excluded.
        assertEquals(listOf("/local/a.jpg", "/local/b.m4a"), files.getMultipleOldestLocalPathFromDB("b1", 10, null).executeSynchronously())
        // The filter is passed as a quoted SQL literal, 'jpg', yet it matches the upper-case JPG
        // stored above, so only the image's path comes back.
        assertEquals(listOf("/local/a.jpg"), files.getMultipleOldestLocalPathFromDB("b1", 10, "'jpg'").executeSynchronously())
        assertEquals(2, files.getNumOfLocalPathFromDB("b1", null).executeSynchronously())
        // Target other has no conversation row, so the join finds nothing and the count is 0.
        assertEquals(0, files.getNumOfLocalPathFromDB("other", null).executeSynchronously())

        // Removing the local copy empties its path, so it no longer counts.
        assertEquals(1, files.removeLocalPathFromDB("b1", "/local/a.jpg").executeSynchronously())
        assertEquals("", files.getFileByMessageRowId(imageRow)!!.localUrl)
        // Only the voice file still has a local path, so the count drops from 2 to 1.
        assertEquals(1, files.getNumOfLocalPathFromDB("b1", null).executeSynchronously())
    }

    @Test
    fun storedMessagesGetTheServerSequenceAndAcceptStatus() {
        // The eventId mine-1 is repeated in the first event below. The assertions expect that
        // event to update this row rather than add another.
        val pendingRow = insertMessage("c1", "mine-1", MessagingChatMessage.MessageType.CONSUMER, MessagingChatMessage.MessageState.PENDING)
        val events = arrayListOf(
            ContentEventNotification(JSONObject("""{"sequence":0,"originatorId":"consumer-1","dialogId":"c1","eventId":"mine-1","serverTimestamp":500,"event":{"type":"ContentEvent","contentType":"text/plain","message":"hi"}}""")),
            ContentEventNotification(JSONObject("""{"sequence":1,"originatorId":"agent-1","dialogId":"c1","eventId":"agent-ev","serverTimestamp":600,"event":{"type":"ContentEvent","contentType":"text/plain","message":"hello"}}""")),
            ContentEventNotification(JSONObject("""{"sequence":2,"originatorId":"agent-1","dialogId":"c1","eventId":"acc","serverTimestamp":700,"event":{"type":"AcceptStatusEvent","status":"READ","sequenceList":[0]}}"""))
        )
        // The 50 passed here is the clock difference that shifts the agent message's time further
        // down.
        messaging.amsMessages.addMultipleMessages(events, "consumer-1", "b1", "b1", "c1", 50L, true, true).executeSynchronously()

        // Reads every row in _id order through the repository's own cursor parser, so values are
        // checked as the repository would load them.
        val rows = db().query("messages", null, null, null, null, null, "_id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) AmsMessages.getSingleMessageFromCursor(cursor) else null }.toList()
        }
        // Three events give two rows, because the AcceptStatusEvent changes the status of sequence
        // 0 and adds no row of its own.
        assertEquals(2, rows.size)
        // The consumer's own message keeps its row and gets its sequence, then READ.
        assertEquals(pendingRow, rows[0].localId)
        assertEquals(0, rows[0].serverSequence)
        assertEquals(MessagingChatMessage.MessageState.READ, rows[0].messageState)
        // The agent's message is added as received, with the time moved by the clock difference.
        assertEquals("agent-ev", rows[1].eventId)
        assertEquals("hello", rows[1].message)
        assertEquals(MessagingChatMessage.MessageType.AGENT, rows[1].messageType)
        assertEquals(MessagingChatMessage.MessageState.RECEIVED, rows[1].messageState)
        // The serverTimestamp of 600 plus the clock difference of 50 gives 650.
        assertEquals(650L, rows[1].timeStamp)
        assertEquals("c1", rows[1].dialogId)
        assertEquals(EncryptionVersion.NONE, rows[1].encryptVersion)

        // A status going back (READ to SENT) is refused.
        val back = arrayListOf(ContentEventNotification(JSONObject("""{"sequence":3,"originatorId":"agent-1","eventId":"acc2","event":{"type":"AcceptStatusEvent","status":"SENT","sequenceList":[0]}}""")))
        // Sequence 3 asks for SENT on sequence 0, which is already READ. The raw status column is
        // then read to show the stored ordinal is still READ's.
        messaging.amsMessages.addMultipleMessages(back, "consumer-1", "b1", "b1", "c1", 0L, false, false).executeSynchronously()
        db().query("messages", arrayOf("status"), "_id=?", arrayOf(pendingRow.toString()), null, null, null).use {
            it.moveToFirst()
            assertEquals(MessagingChatMessage.MessageState.READ.ordinal, it.getInt(0))
        }
    }

    /**
     * Returns the stored conversation row as a map from column name to string, or an empty map
     * when no row has that id. Numbers therefore compare as text, such as "2".
     */
    private fun storedConversation(conversationId: String): Map<String, String?> =
        db().query("conversations", null, "conversationId=?", arrayOf(conversationId), null, null, null).use { c ->
            if (!c.moveToFirst()) emptyMap() else c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) }
        }

    @Test
    fun pendingConversationTakesTheServerIdHoldsOutOfOrderSequencesAndCloses() {
        val conversations = messaging.amsConversations
        // The request id 11 is repeated in the ConversationData below. The write is asynchronous,
        // hence the drainDatabase before the row is read.
        conversations.createPendingConversation("b1", "b1", "temp-1", 11L)
        drainDatabase()
        assertEquals(ConversationState.PENDING.ordinal.toString(), storedConversation("temp-1")["state"])

        // The server's id replaces the temp one, in memory and in the stored rows.
        val data = ConversationData().apply {
            brandId = "b1"; targetId = "b1"; conversationId = "server-1"; requestId = 11L
            state = ConversationState.OPEN; conversationTTRType = TTRType.NORMAL; assignedAgentServerId = ""
        }
        conversations.updateCurrentConversationServerID("temp-1", data).executeSynchronously()
        // Setting the server id and deleting the temp row are separate commands. After both, no
        // temp-1 row remains and the brand's in-memory conversation carries server-1.
        conversations.deleteTempConversationServerID("temp-1").executeSynchronously()
        assertTrue(storedConversation("temp-1").isEmpty())
        assertEquals("server-1", conversations.getConversation("b1").conversationServerId)

        // A later change updates the stored fields, and a new server id moves the conversation to it.
        data.apply { conversationId = "server-2"; assignedAgentServerId = "agent-1"; unreadMessages = 2 }
        // This call returns nothing to wait on, so drainDatabase follows before the stored row is
        // read.
        conversations.updateCurrentConversation(data)
        drainDatabase()
        assertEquals("server-2", conversations.getConversation("b1").conversationServerId)
        assertEquals("agent-1", storedConversation("server-2")["assignedAgentId"])
        assertEquals("2", storedConversation("server-2")["unread_msg"])

        // Sequences start at 0; 2 waits until 1 arrives, then both count.
        val conversation = conversations.getConversationFromServerIdMap("server-2")
        conversations.updateLastServerSequenceByConvId("server-2", 0)
        // Worked through: 0 is accepted. Then 2 is held while 1 is missing, so lastServerSequence
        // stays 0. When 1 arrives the held 2 is applied, giving 2.
        conversations.updateLastServerSequenceByConvId("server-2", 2)
        assertEquals(0, conversation.lastServerSequence)
        conversations.updateLastServerSequenceByConvId("server-2", 1)
        assertEquals(2, conversation.lastServerSequence)
        drainDatabase()
        // The stored value catches up only after the database thread has run.
        assertEquals("2", storedConversation("server-2")["last_server_sequence"])

        // Closed with its reason and time.
        data.apply { closeReason = CloseReason.CONSUMER; endTs = 9000L }
        // Read back by server id, the row has state CLOSE, the given reason, and endTs as its
        // closeTime. The in-memory object kept above is closed as well.
        conversations.updateClosedConversation(data, false).executeSynchronously()
        val closed = conversations.getConversationByServerIDFromDB("server-2").executeSynchronously()
        assertEquals(ConversationState.CLOSE, closed.state)
        assertEquals(CloseReason.CONSUMER, closed.closeReason)
        assertEquals(9000L, closed.closeTime)
        assertEquals(ConversationState.CLOSE, conversation.state)
    }

    @Test
    fun brandConsumerIsKeptAndAChangedOneLeavesTheStepUpId() {
        val users = AmsUsers()
        assertNull(users.getConsumerId("b1"))
        users.setConsumerId("b1", "anon-1")
        // Setting the same id a second time leaves stepUpConsumerId null. Only a different id for
        // the brand moves the previous one, anon-1, there.
        users.setConsumerId("b1", "anon-1")
        assertNull(users.stepUpConsumerId)
        users.setConsumerId("b1", "auth-2")
        assertEquals("anon-1", users.stepUpConsumerId)
        // A new repository (a restart) reads the brand's current consumer from its table.
        assertEquals("auth-2", AmsUsers().getConsumerId("b1"))
        assertNull(AmsUsers().getConsumerId("b2"))
    }

    @Test
    fun commandRunsItsStepsOnTheDatabaseThreadThenOnTheMainThread() {
        val steps = mutableListOf<String>()
        var queryThread: Thread? = null
        var uiResult: Int? = null
        // The lambda's result, 7, flows to both post-query steps. The lists and vars written on
        // the database thread are read here only after drainDatabase or the looper idle.
        DataBaseCommand<Int> { queryThread = Thread.currentThread(); steps += "query"; 7 }
            .setPreQueryOnBackground { steps += "pre" }
            .setPostQueryOnBackground { steps += "post:$it" }
            .setPostQueryOnUI { uiResult = it }
            .execute()
        // Queued after the command, so by the time it runs, the command's background steps have
        // finished.
        drainDatabase()
        assertEquals(listOf("pre", "query", "post:7"), steps)
        assertTrue(queryThread !== Thread.currentThread())
        // The UI step is posted to the main looper, which Robolectric runs only when idled, so
        // uiResult is still null here.
        assertNull(uiResult)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, uiResult)

        // Synchronously, only the query runs, on the caller's thread.
        steps.clear()
        // executeSynchronously returns the query's value directly, and the pre-query step set on
        // the command does not run.
        assertEquals(7, DataBaseCommand<Int> { queryThread = Thread.currentThread(); steps += "query"; 7 }
            .setPreQueryOnBackground { steps += "pre" }.executeSynchronously())
        assertEquals(listOf("query"), steps)
        assertTrue(queryThread === Thread.currentThread())
    }
}
