/*
 * Builds a dialog from one JSON object after the superclass sets its channel; opt lookups make
 * absent keys yield empty strings or false rather than throw.
 */
package com.evdedex.api.response.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dialog extends MultiDialog {
	public String dialogId;
	public String dialogType;
	public String[] participants;
	public boolean open;

	public Dialog(JSONObject jsonObject) throws JSONException {
		super(jsonObject);

		this.dialogId = jsonObject.optString("dialogId");

		JSONArray participantsArray = jsonObject.optJSONArray("participants");
		// A missing "participants" key yields a zero-length array, never null.
		if (participantsArray == null) {
			participantsArray = new JSONArray();
		}

		this.participants = new String[participantsArray.length()];
		for (int i = 0; i < participantsArray.length(); ++i) {
			this.participants[i] = participantsArray.getString(i);
		}

		this.dialogType = jsonObject.optString("dialogType");
		this.open = jsonObject.optBoolean("open", false);
	}
}
