package com.evdedex.api.response;

import org.json.JSONObject;

/**
 * The reply to a generate-URL request (see {@link IOnUrlReady}).
 */
public class BaseGenerateURLResponse extends AbstractResponse<JSONObject> {

    private final JSONObject body;

    public BaseGenerateURLResponse(JSONObject jsonObject) {
        super(jsonObject);
        // This is null when "body" is missing or is not an object, so getBody may return null.
        body = jsonObject.optJSONObject(BODY);
    }

    @Override
    public JSONObject getBody() {
        return body;
    }
}
