package com.evdedex.messaging.structuredcontent.parsers;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.actions.LinkAction;
import com.evdedex.messaging.structuredcontent.model.actions.NavigateAction;
import com.evdedex.messaging.structuredcontent.model.actions.PublishTextAction;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionParser {

    public static final String TAG = ActionParser.class.getSimpleName();

    /**
     * Returns null for a null array, any unknown action type or any malformed entry; an empty
     * array yields an empty list, not null.
     */
    public static List<BaseAction> parse(JSONArray jsonArray) {
        if (jsonArray == null) {
            LPMobileLog.w(TAG, "parse: empty json");
            return null;
        }

        try {
            List<BaseAction> actionList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String typeStr = jsonObject.getString("type");
                BaseAction actionToAdd;

                switch (typeStr) {
                    case "link":
                        actionToAdd = new LinkAction(jsonObject);
                        break;
                    case "navigate":
                        actionToAdd = new NavigateAction(jsonObject);
                        break;
                    case "publishText":
                        actionToAdd = new PublishTextAction(jsonObject);
                        break;
                    default:
                        // An unknown type discards the whole list, including actions already
                        // parsed, rather than skipping the one entry.
                        return null;
                }

                actionList.add(actionToAdd);
            }

            return actionList;
        } catch (JSONException e) {
            // Any missing "type" key or non-object entry aborts the whole array, so callers never
            // get a partial list.
            LPMobileLog.w(TAG, "parse: error parsing action. Return null");
            return null;
        }
    }
}
