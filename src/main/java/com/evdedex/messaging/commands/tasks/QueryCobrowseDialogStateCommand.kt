/*
 * Handles a cobrowse dialog without querying messages: it may save the dialog as historical
 * cobrowse data, then resets its sequence and reports success. The two private extensions search
 * the conversation's dialogs, returning the first match or null.
 */
package com.evdedex.messaging.commands.tasks

import com.evdedex.api.response.model.DialogData
import com.evdedex.api.response.types.DialogType
import com.evdedex.messaging.Messaging
import com.evdedex.messaging.background.CoBrowseManager
import com.evdedex.messaging.commands.BasicQueryMessagesCommand
import com.evdedex.messaging.model.ConversationData
import com.evdedex.messaging.model.Dialog

class QueryCobrowseDialogStateCommand(controller: Messaging,
                                      brandId: String,
                                      private val conversationData: ConversationData,
                                      private val cobrowseDialog: Dialog,
                                      updateUi: Boolean)
    : BasicQueryMessagesCommand(controller, brandId, conversationData.conversationId, cobrowseDialog.dialogId, updateUi) {

    override fun execute() {
        val mainDialog = conversationData.getMainDialog()
        val dialog = conversationData.findDialogById(cobrowseDialog.dialogId)
        // Saves only when the conversation has a main dialog and the cobrowse dialog is either
        // missing from it or has no metaData.
        if (mainDialog != null && dialog?.metaData == null) {
            CoBrowseManager.instance.saveHistoricalCobrowseDialog(controller, cobrowseDialog, mainDialog, updateUI)
        }
        controller.amsDialogs.updateSequenceForCobrowseDialog(cobrowseDialog,0)
        // With no response callback set, nothing is reported.
        mResponseCallBack?.onTaskSuccess()
    }

    private fun ConversationData.findDialogById(dialogId: String): DialogData? {
        return dialogs.find { it.dialogId == dialogId }
    }

    private fun ConversationData.getMainDialog(): DialogData? {
        return dialogs.find { it.dialogType == DialogType.MAIN }
    }
}
