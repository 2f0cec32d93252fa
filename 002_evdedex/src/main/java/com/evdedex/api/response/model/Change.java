package com.evdedex.api.response.model;

import com.evdedex.api.exception.BadConversationException;

import org.json.JSONException;
import org.json.JSONObject;

public class Change {

	public String type;
	public Result result;

	/**
	 * Both keys are required: getString and getJSONObject throw JSONException when "type" or
	 * "result" is missing, so one bad change aborts the whole parse.
	 */
	public Change(JSONObject jsonObject) throws JSONException, BadConversationException {
		this.type = jsonObject.getString("type");
		this.result = new Result(jsonObject.getJSONObject("result"));
	}
}
