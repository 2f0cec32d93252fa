/*
 * Handles chat messages written while offline. A placeholder conversation and dialog, both keyed
 * by the brand id, hold those messages until a real conversation exists. When no usable active
 * dialog is found, a new conversation request is sent. Once an active dialog is known, the stored
 * offline messages are moved to it, and those not already pending are sent. Event ids that have
 * been sent are saved per brand as pending, so a message is not sent twice. For post-survey
 * dialogs, a configured behavior value chooses whether to send, delete or resolve, and the
 * placeholders are cleared afterwards.
 */
package com.evdedex.messaging.offline

import androidx.annotation.WorkerThread

import com.evdedex.api.response.types.DialogType
import com.evdedex.infra.ICallback
import com.evdedex.infra.database.DataBaseCommand
import com.evdedex.infra.database.DataBaseExecutor
import com.evdedex.infra.log.LPLog
import com.evdedex.messaging.model.Dialog
import com.evdedex.messaging.model.FullMessageRow
import com.evdedex.messaging.offline.api.OfflineConversationRepository
import com.evdedex.messaging.offline.api.OfflineDialogRepository
import com.evdedex.messaging.offline.api.OfflineMessagesController
import com.evdedex.messaging.offline.api.OfflineMessagesRepository
import com.evdedex.messaging.wm.WelcomeMessageManager

/**
 * Delegates OfflineMessagesController, so unqualified currentBrandId and offlineModePCSBehavior in
 * this class read from the injected controller.
 */
internal class OfflineMessagingManager(
    private val offlineMessagesController: OfflineMessagesController,
    private val offlineConversationRepository: OfflineConversationRepository,
    private val offlineDialogRepository: OfflineDialogRepository,
    private val offlineMessagesRepository: OfflineMessagesRepository,
    private val welcomeMessageManager: WelcomeMessageManager
) : OfflineMessagesController by offlineMessagesController {

    companion object {
        private const val TAG = "OfflineManager"
        /**
         * Request id 0 is shared by the placeholder conversation, the placeholder dialog and the
         * new conversation request sent in createNewConversationIfNeeded.
         */
        private const val OFFLINE_CONVERSATION_REQUEST_ID = 0L
        /**
         * Accepted values of offlineModePCSBehavior, compared in proceedPCSFlow and in the two
         * should methods at the end.
         */
        private const val BEHAVIOR_DO_NOTHING = 0
        private const val BEHAVIOR_CLEAR_OFFLINE_MESSAGES = 1
        private const val BEHAVIOR_RESOLVE_PCS_DIALOG = 2
    }

    /**
     * JvmOverloads gives Java callers a no-argument overload that uses request id 0. The brand id
     * is read only when the command executes, not when it is built.
     */
    @JvmOverloads
    fun getOrCreateOfflineDialog(
        requestId: Long = OFFLINE_CONVERSATION_REQUEST_ID
    ): DataBaseCommand<Dialog> = DataBaseCommand {
        val brandId = offlineMessagesController.currentBrandId
        // The target id is the brand id
        val targetId = offlineMessagesController.currentBrandId
        // The conversation is fetched or created first, because the dialog needs its
        // conversationId.
        val offlineConversation = offlineConversationRepository.getOrCreateOfflineConversation(
            targetId = targetId,
            brandId = brandId,
            requestId = requestId
        )
        offlineDialogRepository.getOrCreateOfflineDialog(
            targetId = targetId,
            brandId = brandId,
            conversationId = offlineConversation.conversationId,
            requestId = requestId
        )
    }

    fun processOfflineMessages(activeDialog: Dialog) {
        DataBaseExecutor.execute {
            // When no offline messages exist, the only work left is removing the placeholder
            // dialog and conversation.
            if (!offlineMessagesRepository.areOfflineMessagesExists(activeDialog.brandId)) {
                LPLog.d(TAG, "No offline messages found. Skipping offline messages processing.")
                clearOfflineConversation(activeDialog.targetId)
                return@execute
            }

            // Post-survey dialogs go through the configured behavior; every other dialog type
            // sends right away.
            if (activeDialog.dialogType == DialogType.POST_SURVEY) {
                proceedPCSFlow(activeDialog)
            } else {
                val offlineMessages = loadOfflineMessages(activeDialog.brandId, activeDialog.dialogId)
                sendOfflineMessages(activeDialog, offlineMessages)
            }
        }
    }

    /**
     * The guards run in order: offline mode, brand id, stored messages, then active dialog. A
     * conversation request is sent only if all of them pass and no usable dialog is found.
     */
    fun createNewConversationIfNeeded() {
        DataBaseExecutor.execute {
            // Offline mode disabled
            if (!offlineMessagesController.isOfflineModeEnabled) {
                LPLog.d(TAG, "Offline mode is disabled. Skipping sending offline messages.")
                return@execute
            }

            // Empty brand id
            val currentBrandId = offlineMessagesController.currentBrandId
            if (currentBrandId.isEmpty()) {
                LPLog.d(TAG, "Brand id is empty. Skipping sending offline messages.")
                return@execute
            }

            // Offline messages don't exist
            if (!offlineMessagesRepository.areOfflineMessagesExists(currentBrandId)) {
                LPLog.d(TAG, "No offline messages found. Skipping creation of new conversation.")
                return@execute
            }

            // Active dialog exists
            val activeDialog = offlineDialogRepository.run {
                // A cached dialog counts only if it is not one of the two placeholder ids and is
                // not closed; otherwise the repository is queried for a real active dialog.
                getCachedActiveDialog()?.takeIf {
                    it.dialogId != "OFFLINE_DIALOG" &&
                            it.dialogId != "TEMP_DIALOG" &&
                            !it.isClosed
                }
                    ?: queryRealActiveDialog(currentBrandId)
            }
            if (activeDialog == null) {
                // Runs synchronously on this executor thread, so the placeholder dialog exists
                // before the request with the same id 0 goes out.
                val offlineDialog = getOrCreateOfflineDialog().executeSynchronously()
                LPLog.d(TAG, "Sending new conversation request for offline dialog: $offlineDialog")
                offlineMessagesController.sendNewConversationRequest(OFFLINE_CONVERSATION_REQUEST_ID)
            }
        }
    }

    /**
     * Any failure while removing is caught and logged. The command yields null whether the removal
     * succeeds or fails.
     */
    fun clearPendingOfflineMessages(): DataBaseCommand<Void> = DataBaseCommand {
        LPLog.d(TAG, "Started removing pending offline messages")
        runCatching {
            offlineMessagesRepository.removePendingOfflineMessages(currentBrandId)
            LPLog.d(TAG, "Pending offline messages successfully deleted")
        }.onFailure {
            LPLog.d(
                TAG,
                "Error occurred while clearing pending offline messages.",
            )
        }
        return@DataBaseCommand null
    }

    /**
     * Not wrapped in the executor, so this runs on the caller's thread.
     */
    fun removePendingOfflineMessage(brandId: String, eventId: String) {
        offlineMessagesRepository.removePendingOfflineMessage(brandId, eventId)
    }

    /**
     * Moves the stored offline messages to dialogId first, then loads them for the brand while
     * leaving out event ids already marked pending.
     */
    private fun loadOfflineMessages(brandId: String, dialogId: String): List<FullMessageRow> {
        offlineMessagesRepository.updateOfflineMessagesDialogId(dialogId)
        return offlineMessagesRepository.loadOfflineMessagesExcept(
            brandId = brandId,
            eventIds = offlineMessagesRepository.getPendingOfflineMessages(brandId)
        )
    }

    @WorkerThread
    private fun proceedPCSFlow(activeDialog: Dialog) {
        LPLog.d(TAG, "Handling active PCS dialog.")

        // Remove offline welcome message
        offlineMessagesRepository.removeOfflineWelcomeMessage()

        // 0 sends the messages, 1 deletes them, 2 resolves the dialog, and any other value is
        // treated like 0.
        when (val behavior = offlineMessagesController.offlineModePCSBehavior) {
            BEHAVIOR_DO_NOTHING -> {
                val offlineMessages = loadOfflineMessages(activeDialog.brandId, activeDialog.dialogId)
                sendOfflineMessages(activeDialog, offlineMessages)
            }

            BEHAVIOR_CLEAR_OFFLINE_MESSAGES -> {
                val offlineMessages = loadOfflineMessages(activeDialog.brandId, activeDialog.dialogId)

                // Only rows returned by loadOfflineMessages are deleted here; messages already
                // pending stay in place.
                offlineMessages.forEach { message ->
                    val eventId = message.messagingChatMessage.eventId
                    offlineMessagesRepository.removeMessage(eventId)
                }
                offlineMessagesRepository.triggerUpdateMessagesForDialogId(activeDialog.dialogId)
                clearOfflineConversation(activeDialog.targetId)
            }

            BEHAVIOR_RESOLVE_PCS_DIALOG -> {
                // This branch neither loads nor clears the offline messages, and it leaves the
                // placeholder dialog and conversation untouched.
                offlineMessagesController.resolveActiveDialog(activeDialog.dialogId, null)
            }

            else -> {
                // Unsupported value will be handled as BEHAVIOR_DO_NOTHING
                LPLog.d(TAG, "Unsupported PCS dialog behavior value: $behavior. Sending messages as is")
                val offlineMessages = loadOfflineMessages(activeDialog.brandId, activeDialog.dialogId)
                sendOfflineMessages(activeDialog, offlineMessages)
            }
        }
    }

    @WorkerThread
    private fun sendOfflineMessages(
        activeDialog: Dialog,
        messages: List<FullMessageRow>
    ) {
        // The set is mutable because each sent id is added to it during the loop below.
        val pendingOfflineMessages = offlineMessagesRepository
            .getPendingOfflineMessages(currentBrandId)
            .toMutableSet()
        // The sequence is lazy, so each element is filtered and then sent before the next one is
        // checked. For example, if two rows both carry event id e1, the first is sent and adds e1,
        // so the second is filtered out.
        messages
            .asSequence()
            .filterNot { pendingOfflineMessages.contains(it.messagingChatMessage.eventId) }
            .forEach { offlineMessage ->
                val chatMessage = offlineMessage.messagingChatMessage
                LPLog.d(TAG, "Sending offline message: ${LPLog.mask(chatMessage)}")
                pendingOfflineMessages += chatMessage.eventId
                offlineMessagesController.sendOfflineMessage(offlineMessage)
            }
        // Stores the earlier pending ids together with the newly sent ones under the dialog's
        // brand id.
        offlineMessagesRepository.setPendingOfflineMessages(
            brandId = activeDialog.brandId,
            eventIds = pendingOfflineMessages
        )
        // The placeholders are cleared even when every message was filtered out and nothing was
        // sent.
        clearOfflineConversation(activeDialog.targetId)
    }

    /**
     * Checks for stored offline messages of the current brand, on the caller's thread.
     */
    @WorkerThread
    fun areOfflineMessagesExist(): Boolean = offlineMessagesRepository
        .areOfflineMessagesExists(currentBrandId)

    /**
     * The dialog is cleared before the conversation, both keyed by the target id.
     */
    @WorkerThread
    private fun clearOfflineConversation(
        targetId: String
    ) {
        LPLog.d(TAG, "Clear offline dialog and conversation")
        offlineDialogRepository.clearOfflineDialog(targetId)
        offlineConversationRepository.clearOfflineConversation(targetId)
    }

    /**
     * True only when the behavior is set to resolve the PCS dialog (value 2).
     */
    @JvmName("shouldCreateConversationAfterPCS")
    fun shouldCreateConversationAfterPCS(): Boolean =
        offlineModePCSBehavior == BEHAVIOR_RESOLVE_PCS_DIALOG

    /**
     * True only when the behavior is set to clear offline messages (value 1).
     */
    @JvmName("shouldShowPCSOptions")
    fun shouldShowPCSOptions(): Boolean =
        offlineModePCSBehavior == BEHAVIOR_CLEAR_OFFLINE_MESSAGES
}
