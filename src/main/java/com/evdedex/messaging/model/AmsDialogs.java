package com.evdedex.messaging.model;

import android.content.ContentValues;

import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.DialogState;
import com.evdedex.api.response.types.DialogType;
import com.evdedex.infra.database.BaseDBRepository;
import com.evdedex.infra.database.DataBaseExecutor;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.cache.DialogsCacheProvider;

/**
 * Repository over the "dialogs" table, with the dialogs kept in memory by its cache.
 */
public class AmsDialogs extends BaseDBRepository {

    private static final String TAG = AmsDialogs.class.getSimpleName();

    private final DialogsCacheProvider mDialogsCache;

    public AmsDialogs(DialogsCacheProvider dialogsCache) {
        super("dialogs");
        mDialogsCache = dialogsCache;
    }

    /**
     * The dialog currently open in memory, or null.
     */
    public Dialog getActiveDialog() {
        return mDialogsCache.getActiveDialog();
    }

    /**
     * Stores the dialog in its row (added, or updated when a row has its dialog id), on the
     * database thread. Enums as Dialog(Cursor) reads them: dialog_type and channel_type by name,
     * the others by ordinal.
     */
    public void saveDialog(final Dialog dialog) {
        // Queued on the database executor, so saveDialog returns before the row is written and
        // callers cannot wait for it.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("dialog_id", dialog.getDialogId());
                values.put("conversation_id", dialog.getConversationId());
                values.put("brand_id", dialog.getBrandId());
                values.put("target_id", dialog.getTargetId());
                // Ordinals tie stored rows to the enum order. Reordering DialogState or the TTR
                // type constants would change what existing rows mean.
                values.put("state", dialog.getState().ordinal());
                values.put("ttr_type", dialog.getConversationTTRType().ordinal());
                values.put("dialog_type", dialog.getDialogType().name());
                values.put("channel_type", dialog.getChannelType().name());
                values.put("assigned_agent_id", dialog.getAssignedAgentId());
                values.put("request_id", dialog.getRequestId());
                values.put("last_server_sequence", dialog.getLastServerSequence());
                values.put("unread_msg_count", dialog.getUnreadMessages());
                values.put("start_timestamp", dialog.getStartTimestamp());
                // -1 stands for no close reason, because every ordinal from 0 up names a real
                // constant.
                values.put("close_reason", dialog.getCloseReason() == null ? -1 : dialog.getCloseReason().ordinal());
                values.put("end_timestamp", dialog.getEndTimestamp());
                // Update first and insert only when no row changed, so one row per dialog_id is
                // kept and saving the same dialog twice does not duplicate it.
                if (getDB().update(values, "dialog_id=?", new String[]{dialog.getDialogId()}) == 0) {
                    getDB().insert(values);
                }
                LPMobileLog.d(TAG, "Saved dialog " + dialog);
            }
        });
    }

    /** The row the cobrowse flow saved, if any, takes the dialog's state. */
    public void updateCobrowseDialogState(final String dialogId, final boolean open) {
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("state", (open ? DialogState.OPEN : DialogState.CLOSE).ordinal());
                // Update only. When no row has this dialog id nothing is written, and the cached
                // dialog is not touched here.
                getDB().update(values, "dialog_id=?", new String[]{dialogId});
            }
        });
    }

    /**
     * Stores a messaging dialog of the conversation and keeps it in memory, where the last open one
     * becomes the active dialog. The dialogs of a closed conversation are closed.
     */
    public void saveDialogOf(ConversationData conversation, String dialogId, String dialogType, boolean dialogOpen) {
        Dialog dialog = new Dialog(conversation.targetId, conversation.brandId);
        dialog.setConversationId(conversation.conversationId);
        dialog.setDialogId(dialogId);
        DialogType type = DialogType.parse(dialogType);
        // An unrecognised type string leaves the type the Dialog constructor set.
        if (type != null) {
            dialog.setDialogType(type);
        }
        // A dialog counts as open only while its conversation is open too, so a closed
        // conversation always stores its dialogs as CLOSE.
        boolean open = dialogOpen && conversation.state == ConversationState.OPEN;
        dialog.setState(open ? DialogState.OPEN : DialogState.CLOSE);
        if (conversation.conversationTTRType != null) {
            dialog.setConversationTTRType(conversation.conversationTTRType);
        }
        dialog.setAssignedAgentId(conversation.assignedAgentServerId);
        dialog.setStartTimestamp(conversation.startTs);
        // Close reason and end time are recorded only for a closed dialog. An open one keeps the
        // constructor's values.
        if (!open) {
            dialog.setCloseReason(conversation.closeReason);
            dialog.setEndTimestamp(conversation.endTs);
        }
        // Cached before the queued write, so the in-memory dialog is visible at once while its row
        // may not exist yet.
        mDialogsCache.cacheDialog(dialog);
        saveDialog(dialog);
    }

    /**
     * Sets the last server sequence of a cobrowse dialog, in memory and in its row.
     */
    public void updateSequenceForCobrowseDialog(final Dialog dialog, final int sequence) {
        // The object changes at once, before the queued row update. Readers of the dialog see the
        // new sequence first.
        dialog.setLastServerSequence(sequence);
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ContentValues values = new ContentValues();
                values.put("last_server_sequence", sequence);
                int updated = getDB().update(values, "dialog_id=?", new String[]{dialog.getDialogId()});
                LPMobileLog.d(TAG, "Cobrowse dialog " + dialog.getDialogId() + " sequence set to " + sequence + ", rows: " + updated);
            }
        });
    }
}
