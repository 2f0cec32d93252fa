/*
 * One dialog of a conversation, built from server JSON, from ConversationData, or from a Dialog
 * model. The JSON constructor reads participant ids, participant details grouped by role, ids,
 * timestamps, type, channel, state and metadata. The conversation-aware constructor fills the
 * conversation and dialog ids through fallbacks. The static helpers return a conversation's
 * dialogs, or synthesize a single main dialog when none exist. setState keeps isOpen consistent
 * with state.
 */
package com.evdedex.api.response.model;

import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.DialogState;
import com.evdedex.api.response.types.DialogType;
import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.model.ConversationData;
import com.evdedex.messaging.model.Dialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogData extends MultiDialog {

    private static final String TAG = DialogData.class.getSimpleName();
    public String dialogId;
    /**
     * Legacy flat list of participant ids; positions whose id was empty stay null.
     */
    @Deprecated
    private String[] participants;
    /**
     * Mirrors state == OPEN. Change state through setState so the two stay consistent.
     */
    public boolean isOpen;
    /**
     * creationTs and endTs are -1 when absent from the JSON.
     */
    public long creationTs;
    public long endTs;
    public String closedCause;
    public DialogState state;
    public String assignedAgentId;
    public DialogType dialogType;
    public CloseReason closeReason;
    public Participants participantsDetails;
    public String conversationId;
    public String metaData;

    public DialogData(JSONObject jsonObject) {
        super(jsonObject);

        JSONArray participantsArray = jsonObject.optJSONArray("participants");
        if (participantsArray == null) {
            participantsArray = new JSONArray();
        }
        // The array matches the JSON length and empty ids leave gaps; for example, ["a","","b"]
        // gives {"a", null, "b"}.
        participants = new String[participantsArray.length()];
        for (int i = 0; i < participantsArray.length(); i++) {
            String participantId = participantsArray.optString(i);
            if (!TextUtils.isEmpty(participantId))
                participants[i] = participantId;
        }

        parseParticipantsDetails(jsonObject);

        dialogId = jsonObject.optString("dialogId");
        // The close reason is read from the "closedBy" key.
        closeReason = CloseReason.parse(jsonObject.optString("closedBy"));
        creationTs = jsonObject.optLong("creationTs", -1);
        endTs = jsonObject.optLong("endTs", -1);
        closedCause = jsonObject.optString("closedCause");
        dialogType = DialogType.parse(jsonObject.optString("dialogType"));
        channelType = ChannelType.parse(jsonObject.optString("channelType"));
        state = DialogState.parse(jsonObject.optString("state"));
        JSONObject metaDataJson = jsonObject.optJSONObject("metaData");
        // Stores the metadata object as its JSON text, or null when absent.
        metaData = (null != metaDataJson) ? metaDataJson.toString() : null;
        // Derived after state is parsed, so it reflects the final state.
        isOpen = (state == DialogState.OPEN);
    }

    protected DialogData(JSONObject jsonObject, @Nullable String conversationId) {
        this(jsonObject);
        // The conversation id falls back from the argument, to "convId", to dialogId. For example,
        // null with no convId and dialogId "d1" gives "d1". An empty dialogId then takes the
        // conversation id.
        if (TextUtils.isEmpty(conversationId)) {
            conversationId = jsonObject.optString("convId");
            if (TextUtils.isEmpty(conversationId))
                conversationId = dialogId;
        }
        this.conversationId = conversationId;
        if (TextUtils.isEmpty(this.dialogId))
            this.dialogId = this.conversationId;
    }

    /**
     * Builds a single main dialog out of the conversation's own data.
     */
    @Deprecated
    protected DialogData(ConversationData conversationData) {
        // The empty JSON leaves dialogId empty, so the fallback above makes dialogId equal to the
        // conversation id.
        this(new JSONObject(), conversationData.conversationId);
        participants = conversationData.participants.extractAllParticipantsIds();
        participantsDetails = conversationData.participants;
        dialogType = DialogType.MAIN;
        channelType = ChannelType.MESSAGING;
        closeReason = conversationData.closeReason;
        // Uses setState so that isOpen follows the conversation's state.
        setState(DialogState.parse(conversationData.state));
        assignedAgentId = conversationData.getAssignedAgentId();
    }

    public DialogData(Dialog dialog) {
        // Copies from the Dialog model; closedCause and metaData are not set on this path.
        assignedAgentId = dialog.getAssignedAgentId();
        participantsDetails = dialog.getParticipants();
        participants = participantsDetails.extractAllParticipantsIds();
        channelType = dialog.getChannelType();
        dialogType = dialog.getDialogType();
        conversationId = dialog.getConversationId();
        dialogId = dialog.getDialogId();
        closeReason = dialog.getCloseReason();
        endTs = dialog.getEndTimestamp();
        creationTs = dialog.getStartTimestamp();
        state = dialog.getState();
        isOpen = (state == DialogState.OPEN);
    }

    private void parseParticipantsDetails(JSONObject jsonObject) {
        JSONArray participantsDetailsJson = jsonObject.optJSONArray("participantsDetails");
        // Details are built only from a non-empty array; otherwise participantsDetails remains
        // null.
        if (participantsDetailsJson != null && participantsDetailsJson.length() > 0) {
            participantsDetails = new Participants();
            HashMap<Participants.ParticipantRole, ArrayList<String>> participantsDetailsMap = new HashMap<>();
            for (int i = 0; i < participantsDetailsJson.length(); i++) {
                JSONObject participantDetailsJson = participantsDetailsJson.optJSONObject(i);
                if (participantDetailsJson != null) {
                    String participantId = participantDetailsJson.optString("id");
                    // Upper-casing first lets roles match regardless of letter case.
                    String participantRole = participantDetailsJson.optString("role").toUpperCase();
                    if (!TextUtils.isEmpty(participantId)) {
                        Participants.ParticipantRole role = Participants.ParticipantRole.parse(participantRole);
                        if (role != null) {
                            // Groups ids by role; for example, ids a and b with the same role end
                            // up in one list [a, b].
                            ArrayList<String> ids = participantsDetailsMap.get(role);
                            if (ids == null) {
                                ids = new ArrayList<>();
                                participantsDetailsMap.put(role, ids);
                            }
                            participantsDetailsMap.get(role).add(participantId);
                        }
                    }
                }
            }
            // Makes one add call per role. HashMap iteration order is unspecified, so the order of
            // roles is not fixed.
            Set<Participants.ParticipantRole> roles = participantsDetailsMap.keySet();
            for (Participants.ParticipantRole role : roles) {
                participantsDetails.add(participantsDetailsMap.get(role), role);
            }
        } else {
            LPMobileLog.e(TAG, "The 'participantsDetails' is empty / missing, is the server's version too old?");
        }
    }

    public static DialogData[] extractDialogsData(ConversationData conversationData) {
        DialogData[] dialogsData;
        // A null or empty dialogs array yields a single synthesized main dialog; otherwise the
        // same array reference is returned.
        if (conversationData.dialogs == null || conversationData.dialogs.length == 0) {
            if (conversationData.dialogs == null)
                LPMobileLog.e(TAG, "Missing dialogs array! Creating a new one from the conversation's data.");
            else {
                LPMobileLog.e(TAG, "Dialogs array is empty! Creating a new one from the conversation's data.");
            }
            dialogsData = new DialogData[]{new DialogData(conversationData)};
        } else {
            dialogsData = conversationData.dialogs;
        }
        return dialogsData;
    }

    public static String extractDialogId(ConversationData conversationData) {
        String dialogId;
        // Uses the first dialog's id, falling back to the conversation id when there is no usable
        // first dialog.
        if (conversationData.dialogs == null || conversationData.dialogs.length<=0 || conversationData.dialogs[0] == null) {
            dialogId = conversationData.conversationId;
        } else {
            dialogId = conversationData.dialogs[0].dialogId;
        }
        return dialogId;
    }

    @Override
    public String toString() {
        // Includes only the id and the two timestamps.
        return "{ dialogId: " + dialogId + ", " +
                "creationTs: " + creationTs + ", " +
                "endTs: " + endTs +
                " }";
    }

    /**
     * Assign state only through this method, so that isOpen never disagrees with it.
     */
    public void setState(DialogState dialogState) {
        this.state = dialogState;
        isOpen = state == DialogState.OPEN;
    }
}
