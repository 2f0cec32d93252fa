package com.evdedex.api.response.model;

import com.evdedex.api.exception.BadConversationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one change in a conversation change notification: the conversation id and its
 * details.
 */
public class Result {
    public static final String CONV_ID = "convId";
    public static final String CONVERSATION_DETAILS = "conversationDetails";

    public String convId;
    /** null when the result has no "conversationDetails" */
    public ConversationUMSDetails conversationDetails;

    public Result(JSONObject jsonObject) throws JSONException, BadConversationException {
        // optString does not throw, so a result without "convId" still builds.
        convId = jsonObject.optString(CONV_ID);
        JSONObject details = jsonObject.optJSONObject(CONVERSATION_DETAILS);
        if (details != null) {
            // BadConversationException from the details is passed on, so no Result is built.
            conversationDetails = new ConversationUMSDetails(details);
        }
    }
}
