/*
 * Holds one dialog's fields. The secondary constructor fills them from the cursor's current row,
 * and it passes target_id and brand_id to the primary constructor first. A dialog built from ids
 * alone must have dialogId and state assigned before they, isClosed or toString are read.
 */
package com.evdedex.messaging.model

import android.database.Cursor
import com.evdedex.api.response.model.MultiDialog
import com.evdedex.api.response.model.Participants
import com.evdedex.api.response.types.CloseReason
import com.evdedex.api.response.types.DialogState
import com.evdedex.api.response.types.DialogType
import com.evdedex.api.response.types.TTRType

/**
 * In-memory state of one dialog of a conversation: new from a target and brand id, or read from a
 * row of the dialogs table. Enums are stored by ordinal, except dialog_type and channel_type,
 * which are stored by name.
 */
class Dialog(var targetId: String, var brandId: String) {

    var conversationId: String? = null
    /**
     * This has no default value, so reading it before it is assigned throws
     * UninitializedPropertyAccessException; the cursor constructor always assigns it.
     */
    lateinit var dialogId: String
    var channelType: MultiDialog.ChannelType = MultiDialog.ChannelType.MESSAGING
    var dialogType: DialogType = DialogType.MAIN
    /**
     * Like dialogId, this stays unset until assigned; isClosed and toString both read it.
     */
    lateinit var state: DialogState
    var conversationTTRType: TTRType = TTRType.NORMAL
    var assignedAgentId: String? = null
    var participants: Participants = Participants()
    /**
     * This -1, like the one on lastServerSequence and endTimestamp, stays until the field is
     * assigned or read from a row.
     */
    var requestId: Long = -1
    var lastServerSequence: Int = -1
    var unreadMessages: Int = 0
    var startTimestamp: Long = 0
    var closeReason: CloseReason? = null
    var endTimestamp: Long = -1

    /**
     * This is true only for CLOSE, and it throws like state when state was never assigned.
     */
    val isClosed: Boolean
        get() = state == DialogState.CLOSE

    /**
     * The cursor must already sit on a row, and every column is found by name:
     * getColumnIndexOrThrow throws IllegalArgumentException when the query left a column out.
     */
    constructor(cursor: Cursor) : this(
        cursor.getString(cursor.getColumnIndexOrThrow("target_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("brand_id"))
    ) {
        conversationId = cursor.getString(cursor.getColumnIndexOrThrow("conversation_id"))
        dialogId = cursor.getString(cursor.getColumnIndexOrThrow("dialog_id"))
        // The stored int indexes DialogState.values(), so reordering that enum changes how stored
        // rows read, and a value outside its range throws ArrayIndexOutOfBoundsException.
        state = DialogState.values()[cursor.getInt(cursor.getColumnIndexOrThrow("state"))]
        // A stored -1 means no TTR type and keeps NORMAL; a stored 0 yields the first TTRType
        // constant.
        cursor.getInt(cursor.getColumnIndexOrThrow("ttr_type")).let { if (it != -1) conversationTTRType = TTRType.values()[it] }
        // When parse returns null for the stored name, dialogType stays MAIN.
        DialogType.parse(cursor.getString(cursor.getColumnIndexOrThrow("dialog_type")))?.let { dialogType = it }
        channelType = MultiDialog.ChannelType.parse(cursor.getString(cursor.getColumnIndexOrThrow("channel_type")))
        assignedAgentId = cursor.getString(cursor.getColumnIndexOrThrow("assigned_agent_id"))
        requestId = cursor.getLong(cursor.getColumnIndexOrThrow("request_id"))
        lastServerSequence = cursor.getInt(cursor.getColumnIndexOrThrow("last_server_sequence"))
        unreadMessages = cursor.getInt(cursor.getColumnIndexOrThrow("unread_msg_count"))
        startTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("start_timestamp"))
        // The same -1 rule as ttr_type applies here, so closeReason stays null when no close
        // reason was stored.
        cursor.getInt(cursor.getColumnIndexOrThrow("close_reason")).let { if (it != -1) closeReason = CloseReason.values()[it] }
        endTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow("end_timestamp"))
    }

    override fun toString(): String =
        "Dialog(dialogId=$dialogId, conversationId=$conversationId, targetId=$targetId, brandId=$brandId, " +
                "state=$state, dialogType=$dialogType, channelType=$channelType)"
}
