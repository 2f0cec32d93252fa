/*
 * Reads a ttrType string and a value, defaulting to an empty string and -1 when absent.
 */
package com.evdedex.api.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Ttr {
    public String ttrType;
    public int value;

    public Ttr(JSONObject object) throws JSONException {
        ttrType = object.optString("ttrType");
        value = object.optInt("value", -1);
    }
}
