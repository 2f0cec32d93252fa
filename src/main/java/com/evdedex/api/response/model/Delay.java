/*
 * Holds a delay's type and tillWhen time; both keys are required, or JSONException is thrown.
 */
package com.evdedex.api.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Delay {
    public String type;
    public long tillWhen;

    public Delay(JSONObject object) throws JSONException {
        type = object.getString("type");
        tillWhen = object.getLong("tillWhen");
    }
}
