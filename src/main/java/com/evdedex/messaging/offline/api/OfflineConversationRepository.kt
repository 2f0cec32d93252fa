package com.evdedex.messaging.offline.api

import androidx.annotation.WorkerThread
import com.evdedex.messaging.model.Conversation

/**
 * Repository that is responsible for managing a special offline [Conversation] entry used only
 * for grouping offline messages.
 *
 * This repository handles the creation/retrieval/removal of a temporary conversation entity
 * that is required to store locally-generated offline messages in the SDK database.
 */
internal interface OfflineConversationRepository {

    /**
     * Creates an offline conversation or fetches existing one.
     * This is a blocking database operation — must be called synchronously.
     *
     * @param targetId Target ID
     * @param brandId Brand ID
     * @param requestId Request ID
     *
     * @return fully built Conversation model
     */
    @WorkerThread
    fun getOrCreateOfflineConversation(targetId: String, brandId: String, requestId: Long): Conversation

    /**
     * Removes stored offline conversation entry from local database.
     * Blocking database call — must run on a background thread.
     *
     * @param targetId Target ID whose offline conversation should be deleted
     */
    @WorkerThread
    fun clearOfflineConversation(targetId: String)

    /**
     * Returns the number of regular (non-offline) conversations stored in the local DB.
     *
     * Blocking DB call — must be executed on a background thread.
     */
    @WorkerThread
    fun queryRealConversationsCount(): Int
}
