/*
 * Stores and looks up dialogs in the "dialogs" table for offline messaging, and keeps a
 * DialogsCacheProvider in step with the table. getOrCreateOfflineDialog tries the cache first. It
 * then queries the table for an OFFLINE-state row and inserts a new one only when neither gives a
 * match; whatever it returns is cached. clearOfflineDialog deletes the row and the cache entry
 * together. The private query and insert helpers are marked @WorkerThread, so public methods that
 * reach them should not be called on the main thread.
 */
package com.evdedex.messaging.offline

import android.content.ContentValues

import androidx.annotation.WorkerThread

import com.evdedex.api.response.model.MultiDialog
import com.evdedex.api.response.types.DialogState
import com.evdedex.api.response.types.DialogType
import com.evdedex.api.response.types.TTRType
import com.evdedex.infra.database.BaseDBRepository
import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.cache.DialogsCacheProvider
import com.evdedex.messaging.model.Dialog
import com.evdedex.messaging.offline.api.OfflineDialogRepository

class OfflineDialogRepositoryImpl(private val dialogsCacheProvider: DialogsCacheProvider) :
    BaseDBRepository("dialogs"), OfflineDialogRepository {

    companion object {
        private const val TAG = "OfflineDialogRepositoryImpl"
    }

    override fun getCachedActiveDialog(): Dialog? {
        return dialogsCacheProvider.getActiveDialog()
    }

    override fun getOrCreateOfflineDialog(
        targetId: String,
        brandId: String,
        conversationId: String,
        requestId: Long
    ): Dialog {
        // Reuse the cached offline dialog only if it belongs to the same target and brand
        dialogsCacheProvider.getDialogById("OFFLINE_DIALOG")?.let {
            if (it.targetId == targetId && it.brandId == brandId) {
                dialogsCacheProvider.cacheDialog(it)
                return it
            }
        }
        // The row must match conversation, target, brand and the OFFLINE state. Because a failed
        // query is logged and turned into null, a database error also leads to a new dialog being
        // created and inserted.
        val dialog = queryOfflineDialog(targetId, brandId, conversationId)
            ?: createAndSaveOfflineDialog(targetId, brandId, conversationId, requestId)
        dialogsCacheProvider.cacheDialog(dialog)
        return dialog
    }

    override fun clearOfflineDialog(targetId: String) {
        val where = "target_id = ? AND dialog_id = ?"

        val values: Array<String> =
            arrayOf(targetId, "OFFLINE_DIALOG")

        // The row is matched on both target and the fixed offline id, so offline dialogs of other
        // targets stay. The cached copy is then removed, so the next getOrCreateOfflineDialog
        // cannot return the deleted dialog from the cache.
        db.removeAll(where, values)
        dialogsCacheProvider.removeDialogFromCache(
            targetId,
            "OFFLINE_DIALOG"
        )
        LPLog.d(TAG, "Finished removing offline dialog")
    }

    override fun queryRealActiveDialog(brandId: String): Dialog? {
        val whereCondition: String =
            "brand_id = ? AND state = ? AND dialog_id != ? AND dialog_id != ?"
        val fields: Array<String> = arrayOf(
            brandId,
            DialogState.OPEN.ordinal.toString(),
            "TEMP_DIALOG",
            "OFFLINE_DIALOG"
        )

        // Any exception from the query or from building the Dialog is swallowed and yields null,
        // with no log, unlike queryOfflineDialog. Only the first row the cursor returns is read.
        return runCatching {
            db.query(null, whereCondition, fields, null, null, null, "1").use { cursor ->
                if (null != cursor && cursor.moveToFirst()) {
                    return@use Dialog(cursor)
                } else {
                    return@use null
                }
            }
        }.getOrNull()
    }

    @WorkerThread
    private fun queryOfflineDialog(
        targetId: String,
        brandId: String,
        conversationId: String
    ): Dialog? {
        val where: String =
            "conversation_id = ? AND target_id = ? AND brand_id = ? AND state = ?"

        val values: Array<String> = arrayOf(
            conversationId,
            targetId,
            brandId,
            DialogState.OFFLINE.ordinal.toString()
        )

        return runCatching {
            db.query(null, where, values, null, null, null, "1").use { cursor ->
                if (null != cursor && cursor.moveToFirst()) {
                    return@use Dialog(cursor)
                } else {
                    return@use null
                }
            }
        }.onFailure {
            LPLog.d(TAG, "Failed to query for offline dialog", it)
        }.getOrNull()
    }

    @WorkerThread
    private fun createAndSaveOfflineDialog(
        targetId: String,
        brandId: String,
        conversationId: String,
        requestId: Long
    ): Dialog {
        // Fields set here mirror the columns insertOfflineDialog writes, so the in-memory dialog
        // returned to callers matches the stored row. For example, the unread count is -1 in both.
        val offlineDialog: Dialog =
            Dialog(targetId, brandId).apply {
                this.conversationId = conversationId
                dialogId = "OFFLINE_DIALOG"
                channelType = MultiDialog.ChannelType.MESSAGING
                dialogType = DialogType.MAIN
                state = DialogState.OFFLINE
                conversationTTRType = TTRType.NORMAL
                unreadMessages = -1
                this.requestId = requestId
                startTimestamp = System.currentTimeMillis()
            }
        // The dialog is returned after the insert without reading the row back, so callers get
        // this in-memory object.
        insertOfflineDialog(offlineDialog)
        LPLog.d(TAG, "Created offline dialog with id: ${offlineDialog.dialogId}")
        return offlineDialog
    }

    @WorkerThread
    private fun insertOfflineDialog(dialog: Dialog) {
        // State and TTR type are stored as enum ordinals, while dialog and channel type are stored
        // as names. Reading code must decode each column the same way, and reordering DialogState
        // or TTRType constants would change what existing rows mean.
        val dialogCv: ContentValues = ContentValues().apply {
            put("dialog_id", dialog.dialogId)
            put("brand_id", dialog.brandId)
            put("target_id", dialog.targetId)
            put(
                "conversation_id",
                dialog.conversationId
            )
            put("state", dialog.state.ordinal)
            put(
                "ttr_type",
                dialog.conversationTTRType.ordinal
            )
            put(
                "dialog_type",
                dialog.dialogType.name
            )
            put(
                "channel_type",
                dialog.channelType.name
            )
            put("unread_msg_count", -1)
            put(
                "start_timestamp",
                dialog.startTimestamp
            )
            put("request_id", dialog.requestId)
        }
        db.insert(dialogCv)
    }
}
