package com.evdedex.api.response.model;

import android.text.TextUtils;

import com.evdedex.api.exception.BadConversationException;
import com.evdedex.api.response.types.CSAT;
import com.evdedex.api.response.types.CloseReason;
import com.evdedex.api.response.types.ConversationState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConversationHistoryDetails {

	public long endTs;
	public long startTs;
	public ConversationState state;
	public Participants participants;
	public CloseReason closeReason;
	public CSAT csat;

	/**
	 * Parse order matters: timestamps are validated first so a zero timestamp fails before any
	 * nested object is built.
	 */
	public ConversationHistoryDetails(JSONObject jsonObject) throws JSONException, BadConversationException {

		// A missing timestamp becomes -1 and is accepted; only an explicit 0 is rejected below.
		this.endTs = jsonObject.optLong("endTs", -1);
		this.startTs = jsonObject.optLong("startTs", -1);

		if (startTs == 0 || endTs == 0) {
			throw new BadConversationException("Bad startTs/endTs " + this.startTs + " / " + this.endTs);
		}

		parseState(jsonObject);
		this.csat = new CSAT(jsonObject);

		// Without a "participants" array the field stays null, not an empty Participants, so
		// callers must null-check it.
		JSONArray listOfParticipants = jsonObject.optJSONArray("participants");
		if (listOfParticipants != null) {
			parseParticipantsId(listOfParticipants);
		}

		parseCloseReason(jsonObject);

	}

	/**
	 * Absent, empty or the literal text "null" all fall back to CONSUMER; any other value not
	 * naming a CloseReason constant makes valueOf throw IllegalArgumentException.
	 */
	private void parseCloseReason(JSONObject jsonObject) {
		String closeReason = jsonObject.optString("closeReason");

		this.closeReason = CloseReason.CONSUMER;
		if (closeReason != null && !TextUtils.isEmpty(closeReason) && !closeReason.equals("null")) {
			this.closeReason = CloseReason.valueOf(closeReason);
		}
	}

	private void parseParticipantsId(JSONArray listOfParticipants) throws JSONException {

		this.participants = new Participants();

		for (int i = 0; i < listOfParticipants.length(); ++i) {

			// Each element must be a JSON object; anything else fails this cast with
			// ClassCastException.
			JSONObject par = (JSONObject) listOfParticipants.get(i);
			String id = par.optString("id");
			String stringRole = par.optString("role");
			Participants.ParticipantRole role = Participants.ParticipantRole.getParticipantRole(stringRole);

			// Each participant is added on its own as a one-element id array with its role.
			this.participants.add(new String[]{id}, role);
		}
	}

	/**
	 * A missing or empty "state" is read as CLOSE; an unknown state name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private void parseState(JSONObject jsonObject) {
		String stateString = jsonObject.optString("state");

		this.state = ConversationState.CLOSE;
		if (!TextUtils.isEmpty(stateString)) {
			this.state = ConversationState.valueOf(stateString);
		}
	}
}
