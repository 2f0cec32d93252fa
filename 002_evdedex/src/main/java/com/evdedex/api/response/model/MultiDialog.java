package com.evdedex.api.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultiDialog {

    public enum ChannelTypes {
        MESSAGING,
        COBROWSE,
    }

    /**
     * Any "channelType" other than exactly "COBROWSE", including a missing one, leaves the type as
     * MESSAGING.
     */
    public ChannelTypes TYPE = ChannelTypes.MESSAGING;

    public MultiDialog(JSONObject jsonObject) throws JSONException {
        if ("COBROWSE".equals(jsonObject.optString("channelType"))) {
            TYPE = ChannelTypes.COBROWSE;
        }
    }

    public ChannelTypes getType() {
        return this.TYPE;
    }

    /**
     * Uses the same "COBROWSE" test as the constructor, so the returned class and its TYPE always
     * agree.
     */
    public static Dialog create(JSONObject jsonObject) throws JSONException {
        if ("COBROWSE".equals(jsonObject.optString("channelType"))) {
            return new CobrowseDialog(jsonObject);
        }
        return new Dialog(jsonObject);
    }
}
