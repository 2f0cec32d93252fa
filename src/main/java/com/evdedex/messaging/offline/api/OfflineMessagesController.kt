package com.evdedex.messaging.offline.api

import com.evdedex.infra.ICallback
import com.evdedex.messaging.model.FullMessageRow

/**
 * Controller that manages offline-mode state for the SDK.
 *
 * This interface exposes offline-related flags and offline lifecycle operations
 * used by other repositories and layers.
 */
internal interface OfflineMessagesController{

    /**
     * Current brand identifier used for offline storage and mode switching.
     */
    val currentBrandId : String

    /**
     * Indicates whether offline mode is enabled.
     */
    val isOfflineModeEnabled: Boolean

    /**
     * Indicates whether offline welcome messages are enabled for the current brand.
     */
    val isOfflineWelcomeMessageEnabled: Boolean

    /**
     * Indicates what to do with PCS remnants when switching to offline mode.
     */
    val offlineModePCSBehavior: Int

    /**
     * Indicates whether the SDK is currently subscribed to the active dialog.
     */
    var isSubscribedToActiveDialog: Boolean

    /**
     * Indicates whether the synchronization with the server has completed.
     */
    var isFullySynced: Boolean

    /**
     * Sends a message that was composed while offline.
     */
    fun sendOfflineMessage(message: FullMessageRow)

    /**
     * Resolves the active dialog with the given id.
     *
     * @param dialogId Dialog id to resolve
     * @param callback Callback for operation status (success/failure)
     */
    fun resolveActiveDialog(dialogId: String, callback: ICallback<Int, Exception>?)

    /**
     * Sends a new conversation request.
     *
     * @param requestId Request ID
     */
    fun sendNewConversationRequest(requestId: Long)
}
