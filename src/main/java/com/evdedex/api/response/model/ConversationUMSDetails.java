package com.evdedex.api.response.model;

import com.evdedex.api.exception.BadConversationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ConversationUMSDetails class handles conversation details from the User Messaging Service:<br>
 *     <ul>
 *         <li>MetaDataLastUpdateTs, or -1 if absent.</li>
 *         <li>Delay, or null if absent.</li>
 *         <li>ManualETTR, or -1 if absent.</li>
 *         <li>TTR, or null if absent.</li>
 *         <li>Dialogs of the conversation, each created by MultiDialog according to its channel type.</li>
 *     </ul>
 */

public class ConversationUMSDetails extends ConversationHistoryDetails {

    public long metaDataLastUpdateTs;
    public Delay delay;
    public long manualETTR;
    public Dialog[] dialogs;
    public Ttr ttr;

    /**
     * Optional numeric fields use -1 and optional objects use null to mark absence.
     */
    public ConversationUMSDetails(JSONObject jsonObject) throws JSONException, BadConversationException {
        super(jsonObject);
        metaDataLastUpdateTs = jsonObject.optLong("metaDataLastUpdateTs", -1);
        ttr = null;
        JSONObject ttrObj = jsonObject.optJSONObject("ttr");
        if (ttrObj != null) {
            ttr = new Ttr(ttrObj);
        }

        delay = null;
        JSONObject delayObj = jsonObject.optJSONObject("delay");
        if (delayObj != null) {
            delay = new Delay(delayObj);
        }

        manualETTR = jsonObject.optLong("manualETTR", -1);

        // A missing "dialogs" array yields an empty Dialog array, never null.
        JSONArray dialogArray = jsonObject.optJSONArray("dialogs");
        if (dialogArray == null) {
            dialogArray = new JSONArray();
        }

        dialogs = new Dialog[dialogArray.length()];
        for (int i = 0; i < dialogArray.length(); ++i) {
            // Each element must be a JSON object, or getJSONObject throws; the dialog subclass is
            // chosen by its "channelType".
            dialogs[i] = MultiDialog.create(dialogArray.getJSONObject(i));
        }
    }

    @SuppressWarnings("unused")
    public long getCalculatedTTR() {
        return 0;
    }
}
