package com.evdedex.messaging.offline

import android.content.ContentValues

import androidx.annotation.WorkerThread

import com.evdedex.api.response.types.ConversationState
import com.evdedex.api.response.types.TTRType
import com.evdedex.infra.database.BaseDBRepository
import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.cache.ConversationsCacheProvider
import com.evdedex.messaging.model.Conversation
import com.evdedex.messaging.offline.api.OfflineConversationRepository

/**
 * A repository class that handles CRUD operations for Offline conversations and provides
 * methods to query the saved/real conversations in the Messaging Conversation database.
 */
internal class OfflineConversationRepositoryImpl(private val conversationsCacheProvider: ConversationsCacheProvider) :
    BaseDBRepository(
        "conversations",
    ), OfflineConversationRepository {

    companion object {
        private const val TAG = "OfflineConversationRepositoryImpl"
    }

    /**
     * Creates an offline conversation in the database if it doesn't already exist.
     * If it exists, will reuse the already existing offline conversation.
     *
     * @param targetId    the Target ID of the conversation.
     * @param brandId     the Account ID of the provided credentials.
     * @param requestId   current offline conversation request ID
     */
    @WorkerThread
    override fun getOrCreateOfflineConversation(
        targetId: String,
        brandId: String,
        requestId: Long
    ): Conversation {
        // Check if conversation is in cache, for this target and brand
        var conversation =
            conversationsCacheProvider.getConversationFromCache("OFFLINE_CONVERSATION")
                ?.takeIf { it.targetId == targetId && it.brandId == brandId }

        // Check if the conversation exists in DB
        if (conversation == null) {
            conversation = queryOfflineConversation(targetId, brandId)
        }

        // If conversation is still null, we need to create it and insert in the local DB
        if (conversation == null) {
            conversation = createAndSaveOfflineConversation(targetId, brandId, requestId)
        }

        // At this point we will have a conversation object
        val currentOfflineConversation = conversation

        // Save the offline conversation in cache
        conversationsCacheProvider.cacheConversation(currentOfflineConversation)

        return currentOfflineConversation
    }

    /**
     * Queries the table to return the count of the real/saved conversations currently only in the local DB.
     * (Offline and temporary conversations, not fetched from server, are excluded in the search query)
     *
     * @return the count of the real conversations in the DB, or -1 on failure.
     */
    override fun queryRealConversationsCount(): Int {
        // Excludes both placeholder ids so only conversations known to the server are counted.
        val selection = "conversationId != ? AND " +
                "conversationId != ?"
        val selectionArgs = arrayOf(
            "TEMP_CONVERSATION",
            "OFFLINE_CONVERSATION"
        )

        return try {
            // The cursor is closed by use even when reading the count throws.
            getDB().query(null, selection, selectionArgs, null, null, null).use {
                it.count
            }
        } catch (exception: Exception) {
            // Failures are logged and mapped to -1, so callers must not treat the result as a
            // valid count without checking it.
            LPLog.d(TAG, "Error occurred while getting real conversation count", exception)
            -1
        }
    }

    /**
     * Clears the offline conversation from db and also clears it from cache
     */
    override fun clearOfflineConversation(targetId: String) {
        val whereClause = "conversationId = ? AND targetId = ?"
        val whereArgs: Array<String?> = arrayOf("OFFLINE_CONVERSATION", targetId)
        // The row is removed first and then the cache entry, so a later get cannot reuse a deleted
        // conversation from the cache.
        getDB().removeAll(whereClause, whereArgs)

        // Remove offline conversation from the cache
        conversationsCacheProvider.removeConversationFromCache(targetId, "OFFLINE_CONVERSATION")

        LPLog.d(TAG, "Finished removing offline conversation")
    }

    /**
     * Queries the table for a persisted offline conversation.
     *
     * @param targetId              the target id of the conversation
     * @param brandId               the brand id of the conversation
     *
     * @return the persisted offline [Conversation], or null if none is found or the query fails.
     */
    private fun queryOfflineConversation(targetId: String, brandId: String): Conversation? {
        // Matching also on state means a row still carrying the offline id but in another state is
        // not reused, and a new one gets created.
        val selection =
            "conversationId = ? AND targetId = ? AND brandId = ? AND state = ?"
        val selectionArgs = arrayOf(
            "OFFLINE_CONVERSATION",
            targetId,
            brandId,
            ConversationState.OFFLINE.ordinal.toString()
        )
        return runCatching {
            // The limit of one row means only the first matching offline conversation is read,
            // even if duplicates exist.
            getDB().query(null, selection, selectionArgs, null, null, null, "1")?.use { cursor ->
                if (cursor.moveToFirst()) Conversation(cursor) else null
            }
        }.onFailure {
            LPLog.d(TAG, "Failed to query offline conversation", it)
        }.getOrNull()
    }

    /**
     * Creates an offline conversation in the client's local DB.
     *
     * @param targetId            the target id of the conversation
     * @param brandId             the brand id of the conversation
     * @param offlineRequestId    the request id for the offline conversation
     *
     * @return the created offline [Conversation].
     */
    private fun createAndSaveOfflineConversation(
        targetId: String,
        brandId: String,
        offlineRequestId: Long
    ): Conversation {
        val offlineConv = Conversation(targetId, brandId).apply {
            conversationId = "OFFLINE_CONVERSATION"
            state = ConversationState.OFFLINE
            conversationTTRType = TTRType.NORMAL
            requestId = offlineRequestId
            // -1 marks the unread count as unknown; the same value is written to unread_msg
            // below so the stored row and the returned object agree.
            unreadMessages = -1
            startTs = System.currentTimeMillis()
        }

        val cv = ContentValues().apply {
            put("brandId", offlineConv.brandId)
            put("targetId", offlineConv.targetId)
            put("conversationId", offlineConv.conversationId)
            // State and TTR type are stored as enum ordinals, matching the ordinal used in
            // queryOfflineConversation; reordering either enum changes what stored rows mean.
            put("state", offlineConv.state.ordinal)
            put("ttr_type", offlineConv.conversationTTRType.ordinal)
            put("unread_msg", -1)
            put("start_time", offlineConv.startTs)
            put("request_id", offlineConv.requestId)
        }

        // The insert result is not checked, so the returned object exists even if the row was not
        // saved and a later query returns nothing.
        getDB().insert(cv)

        return offlineConv
    }

}
