/*
 * Stores messages written while offline in the local messages table and tracks which of them still
 * await sending. Queries join messages with dialogs by brand. A per-brand set of event ids kept in
 * preferences marks the pending messages, and removePendingOfflineMessages deletes those rows
 * before clearing the set. When offline rows are moved to a real dialog id,
 * triggerUpdateMessagesForDialogId reads that dialog's timestamp range and passes it to the
 * listener. The listener is also told about removals made through removeMessage and
 * removeOfflineWelcomeMessage.
 */
package com.evdedex.messaging.offline

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.evdedex.api.response.types.DialogState
import com.evdedex.infra.database.BaseDBRepository
import com.evdedex.infra.log.LPLog
import com.evdedex.infra.managers.PreferenceManager
import com.evdedex.messaging.model.AmsMessages
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.model.MessagingChatMessage
import com.evdedex.messaging.offline.api.OfflineMessagesRepository
import com.evdedex.messaging.provider.FileMessageProvider
import com.evdedex.messaging.provider.FileUploadProgressProvider

/**
 * The base constructor argument binds the repository to the messages table, which is the table the
 * db calls below read and change.
 */
internal class OfflineMessagesRepositoryImpl(
    private val preferenceManager: PreferenceManager,
    private val fileMessageProvider: FileMessageProvider,
    private val fileUploadProgressProvider: FileUploadProgressProvider,
    private val offlineMessagesListener: OfflineMessagesListener
) : BaseDBRepository("messages"),
    OfflineMessagesRepository {

    /**
     * Callback for changes made here: a timestamp range after offline rows are reassigned, and the
     * event id of each row deleted by removeMessage or by a welcome-message removal.
     */
    interface OfflineMessagesListener {
        fun onUpdateMessages(firstTimestamp: Long, lastTimestamp: Long)
        fun removeMessageByEventId(eventId: String)
    }

    companion object {
        private const val TAG = "OfflineMessagesRepositoryImpl"
        private const val KEY_OFFLINE_MESSAGES_EVENTS = "OFFLINE_MESSAGES_EVENTS"
    }

    /**
     * Returns consumer offline messages in dialogs of this brand that are in the OPEN state. It
     * skips rows whose event id is in eventIds and rows whose file upload is still running.
     * Consumer file messages carry their file record and all others get null. A query failure is
     * logged, and the caller receives the rows gathered so far, which may be an empty list.
     */
    override fun loadOfflineMessagesExcept(
        brandId: String,
        eventIds: Set<String>,
    ): List<FullMessageRow> {
        // Get images that are in progress. Ignore pending requests for them until upload finish
        val keysInProgressUploadMessageRowId =
            fileUploadProgressProvider.getInProgressUploadMessageRowIdsString()

        // Dialog state is matched by the ordinal of OPEN written as text, so reordering that enum
        // changes which stored rows match.
        val state: String = DialogState.OPEN.ordinal.toString()
        val pendingMessagesQueryParams =
            getPendingMessagesQueryParams(brandId, keysInProgressUploadMessageRowId, state)
        val pendingMessageQuery = getPendingMessagesQuery(keysInProgressUploadMessageRowId)

        val result = mutableListOf<FullMessageRow>()
        try {
            db.query(
                null,
                pendingMessageQuery,
                pendingMessagesQueryParams,
                null,
                null,
                null
            ).use { cursor ->
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val message = AmsMessages.getSingleMessageFromCursor(cursor)
                        // The consumer-type and eventIds filters run in memory rather than in SQL.
                        // For example, a consumer row whose event id is in eventIds is returned by
                        // the query but never added to the result.
                        if (MessagingChatMessage.MessageType.isConsumer(message.messageType) && !eventIds.contains(message.eventId)) {
                            val fileMessage = if (MessagingChatMessage.MessageType.isConsumerFile(message.messageType)) {
                                fileMessageProvider.getFileByMessageRowId(message.localId)
                            } else {
                                null
                            }
                            result.add(FullMessageRow(message, null, fileMessage))
                        }

                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            LPLog.d(TAG, "Failed to query offline messages", e)
        }

        return result
    }

    /**
     * Deletes every row with this event id and then tells the listener, even when no row matched.
     */
    override fun removeMessage(eventId: String) {
        val where = "eventId = ?"
        val whereArgs = arrayOf(eventId)
        db.removeAll(where, whereArgs)
        offlineMessagesListener.removeMessageByEventId(eventId)
    }

    /**
     * True when at least one OFFLINE-status row is still in the placeholder dialog id
     * OFFLINE_DIALOG for a dialog of this brand, excluding server sequences -4 and -5. The query
     * is capped at one row, and the answer is whether the cursor could move to it. A failure is
     * logged and reads as false.
     */
    override fun areOfflineMessagesExists(brandId: String): Boolean {
        val joinCondition = StringBuilder().apply {
            append("JOIN dialogs ON ")
            append("dialogs.dialog_id")
            append(" = ")
            append("messages.dialogId")
        }.toString()

        val selectionCondition = StringBuilder().apply {
            append("messages.dialogId = ? ")
            append("AND messages.serverSequence != ? ")
            append("AND messages.serverSequence != ? ")
            append("AND messages.status = ? ")
            append("AND dialogs.brand_id = ?")
        }.toString()


        val columns = null
        val whereClause = selectionCondition
        // These arguments must follow the placeholder order above: dialog id, the two excluded
        // sequences, the status ordinal, then the brand id.
        val whereArgs = arrayOf(
            "OFFLINE_DIALOG",
            "-4",
            "-5",
            MessagingChatMessage.MessageState.OFFLINE.ordinal.toString(),
            brandId
        )
        val groupBy = null
        val having = null
        val orderBy = null
        val limit = "1"

        return try {
            db.query(
                joinCondition,
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                limit
            ).use { cursor ->
                cursor.moveToFirst()
            }
        } catch (e: Exception) {
            LPLog.d(TAG, "areOfflineMessagesExists", e)
            false
        }
    }

    /**
     * True when a row whose dialog id is either the literal KEY_WELCOME_DIALOG_ID or the given
     * dialogId has server sequence -4 or -5. Errors are logged and read as false.
     */
    override fun isOfflineWelcomeMessageExists(dialogId: String): Boolean {
        val selectionCondition = StringBuilder().apply {
            append("(dialogId = ? OR dialogId = ? )")
            append(" AND ")
            append("(serverSequence = ? OR serverSequence = ? )")
        }.toString()

        val columns = null
        val whereClause = selectionCondition
        val whereArgs =
            arrayOf("KEY_WELCOME_DIALOG_ID", dialogId, "-4", "-5")
        val groupBy = null
        val having = null
        val orderBy = null
        val limit = "1"

        return try {
            db.query(
                columns,
                whereClause,
                whereArgs,
                groupBy,
                having,
                orderBy,
                limit
            ).use { cursor ->
                cursor.moveToFirst()
            }
        } catch (e: Exception) {
            LPLog.d(TAG, "isOfflineWelcomeMessageExists", e)
            false
        }
    }

    /**
     * Moves rows from the placeholder OFFLINE_DIALOG id to the real dialog id. The listener update
     * runs only when at least one row changed, so a repeat call with nothing left to move sends no
     * update.
     */
    override fun updateOfflineMessagesDialogId(actualDialogId: String) {
        val values = ContentValues().apply {
            put("dialogId", actualDialogId)
        }
        val whereClause = "dialogId =? "
        val whereArgs = arrayOf("OFFLINE_DIALOG")
        val updated = db.update(values, whereClause, whereArgs)
        if (updated > 0) {
            triggerUpdateMessagesForDialogId(actualDialogId)
        }
    }

    /**
     * Deletes the welcome row only when its timestamp, server sequence and event id all match. The
     * listener is notified only if a row was actually deleted.
     */
    override fun removeOfflineWelcomeMessage() {
        val eventId = "KEY_WELCOME_DIALOG_ID-wm"
        val where = "timeStamp = ? " +
                "AND serverSequence = ? " +
                "AND eventId = ?"
        val whereArgs = arrayOf("9223372036854775805", "-4", eventId)
        val deleted = db.removeAll(where, whereArgs)
        if (deleted > 0) {
            offlineMessagesListener.removeMessageByEventId(eventId)
        }
    }

    /**
     * Deletes messages whose event ids are in the brand's pending set, using one placeholder per
     * id; for example, ids a and b give eventId in (?,?). The set is then cleared even if it was
     * already empty. The listener is not called here.
     */
    override fun removePendingOfflineMessages(brandId: String) {
        val eventIds = getPendingOfflineMessages(brandId)
        if (eventIds.isNotEmpty()) {
            val where = "eventId in (${eventIds.joinToString(",") { "?" }})"
            val whereArgs = eventIds.toTypedArray()
            db.removeAll(where, whereArgs)
        }

        setPendingOfflineMessages(brandId, HashSet())
    }

    override fun setPendingOfflineMessages(brandId: String, eventIds: MutableSet<String>) {
        preferenceManager.setStringsSet(KEY_OFFLINE_MESSAGES_EVENTS, brandId, eventIds)
    }

    /**
     * Returns the stored set for the brand, or a new empty HashSet when nothing is stored.
     */
    override fun getPendingOfflineMessages(brandId: String): MutableSet<String> {
        return preferenceManager.getStringSet(KEY_OFFLINE_MESSAGES_EVENTS, brandId, HashSet())
    }

    override fun removePendingOfflineMessage(brandId: String, eventId: String) {
        // The set is copied into a new mutable set before removal, so the set returned from
        // preferences is never edited in place.
        val current = getPendingOfflineMessages(brandId).toMutableSet()
        current.remove(eventId)
        setPendingOfflineMessages(brandId, current)
    }

    override fun isMessagePending(brandId: String, eventId: String): Boolean {
        return getPendingOfflineMessages(brandId).contains(eventId)
    }

    /**
     * Reads MIN and MAX of timeStamp for the dialog as a single row and passes them to the
     * listener as the first and last timestamps. If the cursor is null or has no first row,
     * nothing is sent.
     */
    override fun triggerUpdateMessagesForDialogId(dialogId: String) {
        val columns =
            arrayOf("MIN(timeStamp)", "MAX(timeStamp)")
        val selectionCondition = "dialogId = ?"

        val whereArgs = arrayOf(dialogId)

        val cursor: Cursor? = db.query(
            columns,
            selectionCondition,
            whereArgs,
            null,
            null,
            null
        )

        cursor?.use {
            if (it.moveToFirst()) {
                val firstMessageTimestampForConversation: Long = it.getLong(0)
                val lastMessageTimestampForConversation: Long = it.getLong(1)
                offlineMessagesListener.onUpdateMessages(
                    firstMessageTimestampForConversation,
                    lastMessageTimestampForConversation
                )
            }
        }
    }

    private fun getPendingMessagesQueryParams(
        brandId: String,
        keysInProgressUploadMessageRowId: String,
        state: String,
    ): Array<String> {
        // The array order must follow the placeholder order in getPendingMessagesQuery: brand id,
        // then dialog state, then each in-progress row id when present.
        return if (!TextUtils.isEmpty(keysInProgressUploadMessageRowId)) {
            // Example: brand b, state s and in-progress ids "12,15" give [b, s, 12, 15].
            arrayOf(
                brandId,
                state,
                *keysInProgressUploadMessageRowId.split(",").toTypedArray()
            )
        } else {
            arrayOf(
                brandId,
                state
            )
        }
    }

    /**
     * Builds a where clause that selects the _id of OFFLINE-status messages whose dialog belongs
     * to the brand and is in the given state, linking messages to dialogs through the dialog id.
     * The status ordinal is written inline, while brand and state stay as placeholders.
     */
    private fun getPendingMessagesQuery(keysInProgressUploadMessageRowId: String): String {
        val pendingMessageQuery = StringBuilder()
            .append("_id")
            .append(" in (select m.").append("_id")
            .append(" from ").append("messages")
            .append(" m , ").append("dialogs").append(" c ")
            .append("where (").append("m.").append("status").append("=")
            .append(MessagingChatMessage.MessageState.OFFLINE.ordinal).append(")")
            .append(" and c.").append("brand_id").append("=?")
            .append(" and c.").append("state").append("=?")
            .append(" and m.").append("dialogId").append("= c.")
            .append("dialog_id")

        // The extra condition is added only when uploads are in progress, so its placeholders always
        // pair with the row id arguments that getPendingMessagesQueryParams adds under the same
        // TextUtils.isEmpty test; changing one test without the other puts the placeholders and
        // arguments out of step.
        if (!TextUtils.isEmpty(keysInProgressUploadMessageRowId)) {
            LPLog.d(
                TAG,
                "resendAllPendingMessages: There is upload images in progress, ignore these messages rowId: $keysInProgressUploadMessageRowId"
            )
            // One ? is added per comma-separated id, so "12,15" becomes not in (?,?).
            pendingMessageQuery
                .append(" and m.").append("_id").append(" not in (")
                .append(keysInProgressUploadMessageRowId.split(",").joinToString(",") { "?" }).append(")")
        }

        // Closes the subselect opened by "in (" at the start of the clause.
        pendingMessageQuery.append(")")

        val resolved = pendingMessageQuery.toString()
        LPLog.d(TAG, "getPendingMessagesQuery: where clause: $resolved")
        return resolved
    }
}
