/*
 * Parses a conversations-subscription notification into its subscription id and the list of
 * conversation changes it carries. The constructor builds a Change from each entry and fills the
 * public body once; getBody returns that same object.
 */
package com.evdedex.api.response.events;

import com.evdedex.api.exception.BadConversationException;
import com.evdedex.api.response.AbstractResponse;
import com.evdedex.api.response.model.Change;
import com.evdedex.infra.log.LPMobileLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The notification the server pushes to a conversations subscription:
 * {"kind":"notification","type":"cqm.ExConversationChangeNotification",
 * "body":{"subscriptionId":...,"changes":[{"type":"UPSERT","result":{...}}]}}.
 */
public class ExConversationChangeNotification extends AbstractResponse<ExConversationChangeNotification.Body> {

    private static final String TAG = "ExConversationChangeNotification";

    public Body body = new Body();

    /**
     * A change that is not a valid conversation is logged and left out.
     *
     * @throws JSONException when "body" or "changes" is missing
     */
    public ExConversationChangeNotification(JSONObject jsonObject) throws JSONException {
        // A notification carries no reqId, so the base class sets requestId to -1; code is 0 when
        // absent.
        super(jsonObject);
        JSONObject bodyJson = jsonObject.getJSONObject(BODY);
        // A missing subscriptionId gives an empty string.
        body.subscriptionId = bodyJson.optString("subscriptionId");
        JSONArray changes = bodyJson.getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) {
            try {
                // Only BadConversationException is caught, and it is caught per entry, so one bad
                // conversation drops just that entry. An entry that is not an object throws
                // JSONException from getJSONObject and fails the whole notification.
                body.changes.add(new Change(changes.getJSONObject(i)));
            } catch (BadConversationException e) {
                LPMobileLog.w(TAG, "Bad conversation: " + e.getMessage());
            }
        }
    }

    @Override
    public Body getBody() {
        return body;
    }

    public static class Body {
        public String subscriptionId;
        public ArrayList<Change> changes = new ArrayList<>();
    }
}
