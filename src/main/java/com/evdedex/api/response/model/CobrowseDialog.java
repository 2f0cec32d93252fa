package com.evdedex.api.response.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CobrowseDialog class handles a dialog of the COBROWSE channel:<br>
 *     <ul>
 *         <li>MetaData holds the dialog's "metaData" JSON object as a string, or null if absent.</li>
 *     </ul>
 *
 */

public class CobrowseDialog extends Dialog {
    public final String metaData;

    public CobrowseDialog(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // Only checked when assertions are enabled; MultiDialog.create routes here only when
        // "channelType" is "COBROWSE", which the superclass already mapped to TYPE.
        assert ChannelTypes.COBROWSE.equals(this.TYPE);
        // The metaData object is kept as raw JSON text rather than parsed, so readers must parse
        // it again if they need fields.
        JSONObject metaDataJson = jsonObject.optJSONObject("metaData");
        this.metaData = (null != metaDataJson) ? metaDataJson.toString() : null;
    }
}
