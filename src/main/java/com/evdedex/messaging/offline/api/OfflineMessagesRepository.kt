package com.evdedex.messaging.offline.api

import androidx.annotation.WorkerThread
import com.evdedex.messaging.model.FullMessageRow

/**
 * Repository responsible for storing, managing and querying offline messages
 * in the local SDK database.
 *
 * Provides utilities for offline message queries, dialog resolution after going online,
 * welcome-message handling, pending operations tracking, and cleanup.
 *
 * All operations are blocking DB calls — must be invoked on a background thread.
 */
internal interface OfflineMessagesRepository {

    /**
     * Deletes the message with the given event ID from the local database. Blocking DB call, so it
     * must run on a background thread.
     */
    @WorkerThread
    fun removeMessage(eventId: String)

    /**
     * Checks whether any offline messages exist for the given brand ID.
     * Blocking DB query — must be run on a background thread.
     *
     * @param brandId Brand ID
     * @return `true` if at least one offline message exists, otherwise `false`
     */
    @WorkerThread
    fun areOfflineMessagesExists(brandId: String): Boolean

    /**
     * Loads offline messages.
     * Blocking DB call — must run on background thread.
     *
     * @param brandId Brand ID
     * @param eventIds Event IDs to skip
     */
    @WorkerThread
    fun loadOfflineMessagesExcept(brandId: String, eventIds: Set<String>): List<FullMessageRow>

    /**
     * Updates all offline messages to the given actual dialog ID.
     * Blocking DB call — must run on a background thread.
     *
     * @param actualDialogId The new dialog ID that should own offline messages
     */
    @WorkerThread
    fun updateOfflineMessagesDialogId(actualDialogId: String)

    /**
     * Requests an update of the messages that belong to the given dialog ID. Blocking DB call, so
     * it must run on a background thread.
     */
    @WorkerThread
    fun triggerUpdateMessagesForDialogId(dialogId: String)

    /**
     * Checks whether an offline welcome message for the specified dialog ID exists.
     *
     * @param dialogId Dialog ID
     * @return `true` if the offline welcome message is present in DB
     */
    @WorkerThread
    fun isOfflineWelcomeMessageExists(dialogId: String): Boolean

    /**
     * Removes offline welcome message from DB.
     * Blocking DB call — must run on a background thread.
     */
    @WorkerThread
    fun removeOfflineWelcomeMessage()

    /**
     * Removes all pending offline message IDs for a given brand.
     * Blocking DB call — must run on a background thread.
     */
    @WorkerThread
    fun removePendingOfflineMessages(brandId: String)

    /**
     * Stores a set of pending offline message event IDs.
     * Blocking DB operation — must be executed on a background thread.
     *
     * @param brandId Brand ID that owns the offline messages
     * @param eventIds Event ID set of pending messages to persist
     */
    @WorkerThread
    fun setPendingOfflineMessages(brandId: String, eventIds: MutableSet<String>)

    /**
     * Retrieves the set of pending offline message IDs associated with the given brand.
     * Blocking DB call — must be executed on a background thread.
     *
     * @param brandId Brand ID
     * @return Set of unique event IDs currently marked as pending
     */
    @WorkerThread
    fun getPendingOfflineMessages(brandId: String): MutableSet<String>

    /**
     * Removes a single message eventId from pending offline messages list.
     *
     * Blocking DB call — must be executed on a background thread.
     *
     * @param brandId Brand ID that owns the pending messages
     * @param eventId Message event ID
     */
    @WorkerThread
    fun removePendingOfflineMessage(brandId: String, eventId: String)

    /**
     * Tells whether the given event ID is among the pending offline messages stored for the brand.
     * Blocking DB call, so it must run on a background thread.
     */
    @WorkerThread
    fun isMessagePending(brandId: String, eventId: String): Boolean
}
