/*
 * A conversation history record whose id always comes from the JSON's convId field, because null
 * is passed as the id.
 */
package com.evdedex.api.response.model;

import com.evdedex.api.exception.BadConversationException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationINCADetails extends ConversationHistoryDetails{

    public ConversationINCADetails(JSONObject jsonObject) throws JSONException, BadConversationException {
        super(jsonObject, null);
    }
}
