package com.evdedex.api.request;

import com.evdedex.infra.log.LPMobileLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the requests sent over the messaging socket. Each frame is a JSON object
 * {"kind":"req","id":requestId,"type":messageType,"body":{...}}; the server's reply carries the
 * same id back (see AbstractResponse).
 */
public abstract class AbstractRequest {

    private static final String TAG = "AbstractRequest";

    public static final String KIND = "kind";
    public static final String KIND_REQUEST = "req";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String BODY = "body";

    /** the request body; subclasses may fill it and put it under "body" in toJson */
    protected JSONObject body = new JSONObject();

    /**
     * @return the message type the server dispatches on, e.g. "ms.PublishEvent"
     */
    protected abstract String getMessageType();

    /**
     * Writes the request's own fields (its "body", and any other top-level key) into the frame.
     */
    protected abstract void toJson(JSONObject jsonObject) throws JSONException;

    /**
     * @param requestId the id the reply will carry back
     * @return the whole frame as a JSON string
     */
    public String toJsonString(long requestId) {
        // The common keys go in first, and toJson runs after them, so a subclass can add keys next
        // to them or overwrite them.
        JSONObject json = new JSONObject();
        try {
            json.put(KIND, KIND_REQUEST);
            json.put(ID, requestId);
            json.put(TYPE, getMessageType());
            toJson(json);
        } catch (JSONException e) {
            // A JSONException is only logged. The frame is still returned with whatever was put
            // before the throw, for example without a body.
            LPMobileLog.e(TAG, "Failed to build " + getMessageType() + ": " + e.getMessage());
        }
        return json.toString();
    }
}
