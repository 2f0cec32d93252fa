package com.evdedex.api.response.model;

import android.text.TextUtils;

import com.evdedex.api.exception.BadConversationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConversationINCADetails class handles conversation details for INCA:<br>
 *     <ul>
 *         <li>ConversationId is read from "convId" and must not be empty.</li>
 *     </ul>
 *
 */

public class ConversationINCADetails extends ConversationHistoryDetails {

	public String conversationId;

	/**
	 * The superclass validates timestamps first, so a bad timestamp is reported before an empty
	 * id.
	 */
	public ConversationINCADetails(JSONObject jsonObject) throws JSONException, BadConversationException {
		super(jsonObject);

		// optString yields an empty string for a missing key, which the check below turns into a
		// BadConversationException.
		this.conversationId = jsonObject.optString("convId");

		if (TextUtils.isEmpty(this.conversationId)) {
			throw new BadConversationException("Empty conversation id");
		}
	}
}
