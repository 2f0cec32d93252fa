/*
 * Parses a conversation record into timestamps, state, CSAT, participants, close reason and
 * dialogs. The full constructor rejects zero timestamps and an empty id, and resolves stage and
 * state. It then builds each dialog, filling in any missing close reason and state from the
 * conversation, then sorts the dialogs and trims end times so that each one ends at least 1ms
 * before the next begins. The shorter constructor reads only timestamps, state, CSAT, participants
 * and close reason. getState prefers stage over state.
 */
package com.evdedex.api.response.model;

import android.text.TextUtils;

import com.evdedex.api.exception.BadConversationException;
import com.evdedex.api.response.types.CSAT;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.ConversationState;
import com.evdedex.api.response.types.DialogState;
import com.evdedex.infra.log.LPMobileLog;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConversationHistoryDetails {
    private static final String TAG = ConversationHistoryDetails.class.getSimpleName();

    /**
     * startTs and endTs are -1 when absent; a value of 0 is rejected as bad data.
     */
    public long startTs;
    public long endTs;
    /**
     * After the full constructor runs, this array is sorted by creationTs.
     */
    public DialogData[] dialogs;
    /**
     * Stays null unless the JSON has a "stage" key; when set, it takes priority in getState.
     */
    protected ConversationState stage;
    public String conversationId;
    public CloseReason closeReason;
    public Participants participants;
    public CSAT csat;
    public ConversationState state;

    public ConversationHistoryDetails(JSONObject jsonObject, String conversationId) throws JSONException, BadConversationException {
        endTs = jsonObject.optLong("endTs", -1);
        startTs = jsonObject.optLong("startTs", -1);
        // With a null id, "convId" is used. optString gives an empty string when that key is
        // absent, which triggers the empty-id exception below.
        if (conversationId==null)
            conversationId = jsonObject.optString("convId");

        this.conversationId = conversationId;
        // For example, endTs 0 throws, while a missing endTs becomes -1 and passes.
        if (startTs == 0 || endTs==0)
            throw new BadConversationException("Bad startTs/endTs "+startTs+" / "+endTs);

        // Must run before the dialog loop, because getState() supplies the default state for
        // dialogs.
        parseStage(jsonObject);

        csat = new CSAT(jsonObject);

        JSONArray listOfParticipants = jsonObject.optJSONArray("participants");
        if (listOfParticipants != null)
            parseParticipantsId(listOfParticipants);

        // Must be set before the loop, because dialogs without their own close reason inherit this
        // one.
        parseCloseReason(jsonObject);

        JSONArray dialogArray = jsonObject.optJSONArray("dialogs");
        if (dialogArray == null) {
            dialogArray = new JSONArray();
        }

        // Checked before any dialog is built, since every dialog receives this id.
        if (TextUtils.isEmpty(conversationId))
            throw new BadConversationException("Empty conversation id");

        dialogs = new DialogData[dialogArray.length()];

        for (int i = 0; i < dialogArray.length(); i++) {

            DialogData dialog = MultiDialog.create(dialogArray.getJSONObject(i), conversationId);
            // A dialog without its own close reason takes the conversation's.
            if (dialog.closeReason == null)
                dialog.closeReason = closeReason;
            if (dialog.state == null)
                dialog.setState(DialogState.parse(getState()));

            dialogs[i] = dialog;
        }

        // Runs only after every slot is filled, because it sorts and compares neighbours.
        fixTimestamps(dialogs);
    }

    /**
     * Parse order matters: timestamps are validated first so a zero timestamp fails before any
     * nested object is built. Reads "state" only (no stage, id or dialogs).
     */
    public ConversationHistoryDetails(JSONObject jsonObject) throws JSONException, BadConversationException {

        this.endTs = jsonObject.optLong("endTs", -1);
        this.startTs = jsonObject.optLong("startTs", -1);

        if (startTs == 0 || endTs == 0) {
            throw new BadConversationException("Bad startTs/endTs " + this.startTs + " / " + this.endTs);
        }

        // Unlike parseStage, this path has no stage fallback: an empty state means CLOSE.
        parseState(jsonObject);
        this.csat = new CSAT(jsonObject);

        JSONArray listOfParticipants = jsonObject.optJSONArray("participants");
        if (listOfParticipants != null) {
            parseParticipantsId(listOfParticipants);
        }

        parseCloseReason(jsonObject);

    }

    private void parseState(JSONObject jsonObject) {
        String stateString = jsonObject.optString("state");

        this.state = ConversationState.CLOSE;
        if (!TextUtils.isEmpty(stateString)) {
            // An unrecognized name makes valueOf throw IllegalArgumentException, which escapes the
            // constructor.
            this.state = ConversationState.valueOf(stateString);
        }
    }

    private static void fixTimestamps(DialogData[] dialogs) {
        // Zero or one dialog needs no ordering or adjustment.
        if (dialogs.length == 0 || dialogs.length == 1)
            return;

        Arrays.sort(dialogs,
                new Comparator<DialogData>() {
                    @Override
                    public int compare(DialogData dialogData1, DialogData dialogData2) {
                        // Orders dialogs by ascending creationTs; Long.compare avoids the overflow
                        // that subtraction could cause.
                        return Long.compare(dialogData1.creationTs, dialogData2.creationTs);
                    }
                }
        );

        for (int i = 1; i < dialogs.length; i++) {

            // Worked examples: previous endTs 1000 and next creationTs 1000 give diff 0, so endTs
            // becomes 999. Next creationTs 995 gives diff -5, so endTs becomes 994. Either way the
            // gap is exactly 1ms, and only the earlier dialog changes.
            long diff = dialogs[i].creationTs - dialogs[i-1].endTs;

            if (diff < 1) { //diff must be 1ms at least between end of one dialog and the creation of the next
                dialogs[i-1].endTs += (diff -1);
            }
        }
    }

    private void parseCloseReason(JSONObject jsonObject) {
        // Defaults to CONSUMER when the key is absent, empty, or the literal string "null".
        closeReason = CloseReason.CONSUMER;
        String closeReasonStr = jsonObject.optString("closeReason");
        if (closeReasonStr != null && !TextUtils.isEmpty(closeReasonStr) && !closeReasonStr.equals("null")) {
            closeReason = CloseReason.valueOf(closeReasonStr);
        }
    }

    private void parseParticipantsId(JSONArray listOfParticipants) {
        // Starts from a fresh instance; an entry that fails to parse, for example one that is not
        // an object, is logged and skipped without stopping the loop.
        participants = new Participants();
        for (int i = 0; i < listOfParticipants.length(); i++) {
            try {
                JSONObject participantJson = (JSONObject) listOfParticipants.get(i);
                String id = participantJson.optString("id");
                String stringRole = participantJson.optString("role"); //role string from server
                Participants.ParticipantRole role = Participants.ParticipantRole.getParticipantRole(stringRole); //role as ENUM
                // Only entries whose role maps to a known role are added, each id as a one-element
                // array.
                if (role!=null && id!=null)
                    participants.add(new String[]{id}, role);
            } catch (Exception e) {
                LPMobileLog.e(TAG, "Failed to parse participants list. " + e);
            }
        }
    }

    private void parseStage(JSONObject jsonObject) {
        // stage is assigned only when the key exists.
        if (jsonObject.has("stage")) {
            stage = ConversationState.parse(jsonObject.optString("stage"));
            LPMobileLog.d(TAG, "This JSON has stage field! JSON: "+ jsonObject);
        } else
            LPMobileLog.e(TAG, "This JSON has NO stage field!");

        // Precedence: an explicit "state" value, then stage, then CLOSE.
        String stateStr = jsonObject.optString("state");
        if (!TextUtils.isEmpty(stateStr))
            state = ConversationState.valueOf(stateStr);
        else {
            LPMobileLog.e(TAG, "parseStage: JSON does not have 'state' value.");
            if (stage!=null) {
                state = stage;
                LPMobileLog.d(TAG, "parseStage: setting state to stage value ("+stage+")");
            } else {
                LPMobileLog.w(TAG, "parseStage: setting state CLOSE");
                state = ConversationState.CLOSE;
            }
        }
    }

    /**
     * Used by the full constructor to give dialogs a default state.
     */
    public ConversationState getState() {
        //if there's a stage we want to use that and not the state parameter
        return stage==null ? state : stage;
    }
}
