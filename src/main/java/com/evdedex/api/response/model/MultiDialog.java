/*
 * Base of dialogs parsed from JSON, holding the channel read from "channelType" and the factories
 * that build them. Only the exact string "COBROWSE" selects the cobrowse channel; any other or
 * absent value stays MESSAGING.
 */
package com.evdedex.api.response.model;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MultiDialog {

    public enum ChannelTypes {
        MESSAGING,
        COBROWSE,
    }

    public enum ChannelType {
        MESSAGING,
        COBROWSE;

        /**
         * Same test as the constructor: only exactly "COBROWSE" is COBROWSE.
         */
        public static ChannelType parse(String channelType) {
            return "COBROWSE".equals(channelType) ? COBROWSE : MESSAGING;
        }
    }

    public ChannelTypes TYPE = ChannelTypes.MESSAGING;

    public ChannelType channelType;

    /**
     * Leaves TYPE at its MESSAGING default, since no JSON is read.
     */
    protected MultiDialog() {}

    public MultiDialog(JSONObject jsonObject) {
        if ("COBROWSE".equals(jsonObject.optString("channelType"))) {
            TYPE = ChannelTypes.COBROWSE;
        }
    }

    public ChannelTypes getType() {
        return this.TYPE;
    }

    public static Dialog create(JSONObject jsonObject) throws JSONException {
        // Same test as the constructor, so a CobrowseDialog always gets TYPE COBROWSE and its
        // assertion holds.
        if ("COBROWSE".equals(jsonObject.optString("channelType"))) {
            return new CobrowseDialog(jsonObject);
        }
        return new Dialog(jsonObject);
    }

    public static DialogData create(JSONObject jsonObject, String conversationId) {
        return new DialogData(jsonObject, conversationId);
    }
}
