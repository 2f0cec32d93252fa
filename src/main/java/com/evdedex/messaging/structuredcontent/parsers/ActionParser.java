/*
 * Turns a JSON array of action objects into a list of BaseAction subclasses, choosing LinkAction,
 * NavigateAction or PublishTextAction from each object's type field. Both parse overloads treat
 * the array as all-or-nothing: a null array, an unknown type or any JSONException yields null
 * rather than a partial list. The two overloads differ only in that the second passes the metadata
 * array on to PublishTextAction, while the first builds it from the action object alone.
 */
package com.evdedex.messaging.structuredcontent.parsers;

import androidx.annotation.Nullable;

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

/**
 * Parse JSON object into flat list of BaseAction
 */
public class ActionParser {

    public static final String TAG = ActionParser.class.getSimpleName();

    /**
     * An empty array gives an empty list, not null; only a null array returns null at this point.
     */
    public static List<BaseAction> parse(JSONArray jsonArray) {
        if (jsonArray == null) {
            LPMobileLog.w(TAG, "parse: empty json");
            return null;
        }

        try {
            List<BaseAction> actionList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); ++i) {
                // getJSONObject throws JSONException if an entry is not an object, which aborts
                // the whole parse through the catch below.
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // The literal key and values used here match ElementType.TYPE, LINK, NAVIGATE and
                // PUBLISH_TEXT.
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
                        // An unrecognised type discards every action already parsed, with no log
                        // entry: for types [link, foo] the LinkAction is built, then foo returns
                        // null for the whole call.
                        return null;
                }

                actionList.add(actionToAdd);
            }

            return actionList;
        } catch (JSONException e) {
            // Reached when the type key is missing or a subclass constructor rejects its object;
            // the caught exception itself is not logged.
            LPMobileLog.w(TAG, "parse: error parsing action. Return null");
            return null;
        }
    }

    /**
     * Parse JSON array into a list of BaseAction objects
     *
     * @param jsonArray input JSON array
     * @param metaDataArray input JSONArray with the whole metadata for search the tooltip
     * @return list of BaseAction objects, or null if parsing fails or an action type is unknown
     */
    public static List<BaseAction> parse(final JSONArray jsonArray,
                                         @Nullable final JSONArray metaDataArray) {

        if (jsonArray == null) {
            LPMobileLog.w(TAG, "parse: empty json");
            return null;
        }
        try {
            List<BaseAction> list = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                BaseAction actionToAdd;
                JSONObject actionObject = jsonArray.getJSONObject(i);
                //if mandatory params are missing the whole parsing fails
                String actionType = actionObject.getString(ElementType.TYPE);
                switch (actionType) {

                    case ElementType.NAVIGATE:
                        actionToAdd = new NavigateAction(actionObject);
                        break;

                    case ElementType.LINK:
                        actionToAdd = new LinkAction(actionObject);
                        break;

                    case ElementType.PUBLISH_TEXT:
                        // Only this branch uses metaDataArray, which may be null as its annotation
                        // allows.
                        actionToAdd = new PublishTextAction(actionObject, metaDataArray);
                        break;

                    default: {
                        return null;
                    }
                }

                list.add(actionToAdd);
            }
            return list;
        } catch (JSONException e) {
            LPMobileLog.w(TAG, "parse: error parsing action. Return null");
            return null;
        }
    }
}
