/*
 * Builds the cqm.SubscribeExConversations socket request from a consumer, brand, agent and state
 * filter plus time bounds, and parses the reply into its subscription id. toJson fills the
 * inherited body and puts it under "body", and AbstractRequest.toJsonString wraps that. For
 * example, toJsonString(3) gives
 * {"kind":"req","id":3,"type":"cqm.SubscribeExConversations","body":{...}}.
 */
package com.evdedex.api.request;

import com.evdedex.api.response.AbstractResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subscribes to the changes of the conversations that match its filter; the reply gives the
 * subscription id that each "cqm.ExConversationChangeNotification" then carries.
 */
public class SubscribeExConversations extends AbstractRequest {

    public static final String SUBSCRIBE_EX_CONVERSATIONS_TYPE = "cqm.SubscribeExConversations";

    private final String consumerId;
    private final long maxLastUpdatedTime;
    private final long minLastUpdatedTime;
    private final String[] agentIds;
    private final String brandId;
    private final int maxETTR;
    private final String[] convState;

    /**
     * -1 for a time bound means no bound; it is sent as it is.
     */
    public SubscribeExConversations(String consumerId, long maxLastUpdatedTime, long minLastUpdatedTime, String[] agentIds, String brandId, int maxETTR, String[] convState) {
        this.consumerId = consumerId;
        this.maxLastUpdatedTime = maxLastUpdatedTime;
        this.minLastUpdatedTime = minLastUpdatedTime;
        this.agentIds = agentIds;
        this.brandId = brandId;
        this.maxETTR = maxETTR;
        this.convState = convState;
    }

    @Override
    protected String getMessageType() {
        return SUBSCRIBE_EX_CONVERSATIONS_TYPE;
    }

    @Override
    protected void toJson(JSONObject jsonObject) throws JSONException {
        body.put("brandId", brandId);
        body.put("consumerId", consumerId);
        // A null array is sent as an empty JSON array rather than left out.
        body.put("agentIds", toArray(agentIds));
        body.put("convState", toArray(convState));
        body.put("minLastUpdatedTime", minLastUpdatedTime);
        body.put("maxLastUpdatedTime", maxLastUpdatedTime);
        body.put("maxETTR", maxETTR);
        jsonObject.put(BODY, body);
    }

    /**
     * Copies the values in their given order.
     */
    private static JSONArray toArray(String[] values) {
        JSONArray array = new JSONArray();
        if (values != null) {
            for (String value : values) {
                array.put(value);
            }
        }
        return array;
    }

    public static class Response extends AbstractResponse<Object> {

        private final Body body = new Body();

        public Response(JSONObject jsonObject) throws JSONException {
            super(jsonObject);
            // getJSONObject throws JSONException when the reply has no body; a body without
            // subscriptionId gives an empty string.
            body.subscriptionId = jsonObject.getJSONObject(BODY).optString("subscriptionId");
        }

        @Override
        public Object getBody() {
            // Returned as Object, so callers cast it to Body to read the id.
            return body;
        }

        public static class Body {
            public String subscriptionId;
        }
    }
}
