package com.evdedex.messaging.cache

import com.evdedex.messaging.model.Dialog
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps dialogs in memory by dialog id. The active dialog is the one most recently cached while
 * not closed.
 */
class DialogsCacheProvider {

    private val dialogs = ConcurrentHashMap<String, Dialog>()

    @Volatile
    private var activeDialog: Dialog? = null

    fun getActiveDialog(): Dialog? = activeDialog

    fun getDialogById(dialogId: String): Dialog? = dialogs[dialogId]

    /**
     * Synchronized with removal so the map and the active dialog change together; readers get the
     * active dialog through the volatile field without the lock.
     */
    @Synchronized
    fun cacheDialog(dialog: Dialog) {
        val dialogId = dialog.dialogId
        dialogs[dialogId] = dialog
        if (!dialog.isClosed) {
            activeDialog = dialog
        } else if (activeDialog?.dialogId == dialogId) {
            // Closing the active dialog clears it; closing any other dialog leaves the active one
            // as it was.
            activeDialog = null
        }
    }

    /**
     * Removes the dialog only when it belongs to the given target.
     */
    @Synchronized
    fun removeDialogFromCache(targetId: String, dialogId: String) {
        val dialog = dialogs[dialogId]?.takeIf { it.targetId == targetId } ?: return
        dialogs.remove(dialogId)
        // Compared by identity: the active dialog is cleared only when it is the very instance
        // removed.
        if (activeDialog === dialog) {
            activeDialog = null
        }
    }
}
