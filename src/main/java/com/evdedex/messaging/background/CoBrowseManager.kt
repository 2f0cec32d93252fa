package com.evdedex.messaging.background

import android.os.Bundle
import com.evdedex.api.response.model.DialogData
import com.evdedex.infra.log.LPMobileLog
import com.evdedex.infra.utils.LocalBroadcast
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.model.AmsMessages
import com.evdedex.messaging.model.Dialog

/**
 * Keeps the cobrowse dialogs of the consumer's conversations: a cobrowse dialog is stored among the
 * dialogs of the conversation it took place in, so it stays in that conversation's history.
 */
class CoBrowseManager private constructor() {

    companion object {
        private const val TAG = "CoBrowseManager"

        @JvmStatic
        val instance = CoBrowseManager()
    }

    /**
     * Saves the cobrowse dialog as a past dialog of the main dialog's conversation. With updateUI,
     * the conversation's screen hears that its history changed over the span of the cobrowse
     * session.
     */
    fun saveHistoricalCobrowseDialog(controller: Messaging, cobrowseDialog: Dialog, mainDialog: DialogData, updateUI: Boolean) {
        // A cobrowse dialog with no conversation of its own takes the main dialog's, so it is
        // stored in the history of the conversation it ran in.
        if (cobrowseDialog.conversationId == null) {
            cobrowseDialog.conversationId = mainDialog.conversationId
        }
        LPMobileLog.d(TAG, "Saving cobrowse dialog ${cobrowseDialog.dialogId} of conversation ${cobrowseDialog.conversationId}")
        controller.amsDialogs.saveDialog(cobrowseDialog)
        if (updateUI) {
            val data = Bundle()
            data.putString(AmsMessages.KEY_TARGET_ID, cobrowseDialog.targetId)
            data.putString(AmsMessages.KEY_CONVERSATION_ID, cobrowseDialog.conversationId)
            data.putLong("firstTimestamp", cobrowseDialog.startTimestamp)
            // A session still running has no end time (zero or less), so the span runs up to now;
            // e.g. start 1000 and end 0 give 1000 to the current time.
            data.putLong("lastTimestamp", if (cobrowseDialog.endTimestamp > 0) cobrowseDialog.endTimestamp else System.currentTimeMillis())
            LocalBroadcast.sendBroadcast(AmsMessages.BROADCAST_UPDATE_MESSAGES, data)
        }
    }
}
