package com.evdedex.messaging.offline.api

import androidx.annotation.WorkerThread
import com.evdedex.messaging.model.Dialog

/**
 * Repository responsible for managing offline [Dialog] records in the local database.
 *
 * Offline conversations require a local dialog so that messages can be stored and queried
 * while the SDK has no real active dialog.
 *
 * All methods are synchronous and must be called on a background thread unless noted otherwise.
 */
internal interface OfflineDialogRepository {

    /**
     * Returns the cached active [Dialog] if it exists,
     * or `null` if no dialog is cached.
     */
    fun getCachedActiveDialog(): Dialog?

    /**
     * Returns the offline dialog for the given target.
     * If it does not exist, the offline dialog record is created with the given fields.
     *
     * @param targetId Target ID.
     * @param brandId Brand ID of the current conversation.
     * @param conversationId The ID of the offline conversation this dialog belongs to.
     * @param requestId Request ID.
     *
     * @return The offline dialog record (existing or created).
     */
    @WorkerThread
    fun getOrCreateOfflineDialog(targetId: String, brandId: String, conversationId: String, requestId: Long): Dialog

    /**
     * Returns the real (non-offline) active [Dialog] for the given [brandId],
     * or `null` if no such dialog exists.
     */
    @WorkerThread
    fun queryRealActiveDialog(brandId: String): Dialog?

    /**
     * Deletes the offline dialog row from the DB for the given [targetId].
     */
    @WorkerThread
    fun clearOfflineDialog(targetId: String)
}
