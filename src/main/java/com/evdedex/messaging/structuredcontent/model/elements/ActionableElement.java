package com.evdedex.messaging.structuredcontent.model.elements;

import androidx.annotation.Nullable;

import com.evdedex.messaging.structuredcontent.model.actions.BaseAction;
import com.evdedex.messaging.structuredcontent.model.actions.PublishTextAction;
import com.evdedex.messaging.structuredcontent.parsers.ActionParser;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has actions. can be rendered as clickable for example.
 */
public abstract class ActionableElement extends SimpleElement {

    public static final String TAG = ActionableElement.class.getSimpleName();
    
    protected List<BaseAction> mActionList;
    protected JSONArray mMetadata;
    
    public ActionableElement(String type) {
        super(type);
    }

    /**
     * Click data is optional; an element without a "click" object keeps null actions and metadata.
     */
    public ActionableElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        parseClick(jsonObject);
    }

    protected void parseClick(JSONObject jsonObject) {
        JSONObject click = jsonObject.optJSONObject("click");
        if (click == null){
            return;
        }
        mMetadata = click.optJSONArray("metadata");
        parseActions(click);
    }

    protected void parseActions(JSONObject jsonObject) {
        JSONArray actions = jsonObject.optJSONArray("actions");
        if (actions!=null){
            // Parsing runs only when "actions" is present, and the parser gives null for actions
            // it rejects, so getActions can return null.
            mActionList = ActionParser.parse(actions);
            if (mActionList != null && mActionList.size() > 1) {
                Collections.sort(mActionList, comparator);
            }
        }
    }

    /**
     * Moves PublishTextAction entries to the front; the sort is stable, so each group keeps its
     * order.
     */
    private static Comparator<BaseAction> comparator = new Comparator<BaseAction>() {
        public int compare(BaseAction a, BaseAction b) {
        	return Boolean.compare(b instanceof PublishTextAction, a instanceof PublishTextAction);
        }
    };

    public List<BaseAction> getActions() {
		return mActionList;
    }

    /**
     * Null when the element had no click object or the click had no "metadata" array.
     */
    @Nullable
    public JSONArray getMetadata() {
        return mMetadata;
    }

}
