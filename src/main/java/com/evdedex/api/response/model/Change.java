/*
 * Parses one change entry: its type string, to compare with the KEYS values, and its nested
 * result. If either key is missing, JSONException is thrown.
 */
package com.evdedex.api.response.model;

import com.evdedex.api.exception.BadConversationException;

import org.json.JSONException;
import org.json.JSONObject;

public class Change {
    public Result result;
    public String type;

    public Change(JSONObject object) throws JSONException, BadConversationException {
        type = object.getString("type");
        result = new Result(object.getJSONObject("result"));
    }

    public static class KEYS {
        public static final String UPSERT = "UPSERT";
        public static final String DELETE = "DELETE";
    }

}
