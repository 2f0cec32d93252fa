package com.evdedex.messaging.structuredcontent.model.actions;

import android.content.Context;

import com.evdedex.messaging.structuredcontent.model.elements.BaseElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class represents an action
 */

public abstract class BaseAction extends BaseElement {

    protected String mName;

    /**
     * Builds an action directly from values, without JSON; the name is stored as given and may be
     * null.
     */
    public BaseAction(final String type, final String name) {
        super(type);
        mName = name;
    }

    public BaseAction(final JSONObject actionObject) throws JSONException {
        super(actionObject);

        // A missing "name" key leaves the name as an empty string, not null, so callers cannot
        // tell an absent name from an empty one.
        mName = actionObject.optString(ElementType.NAME);
    }

    /**
     * Returns onClickListener for that action type
     * @param context the context
     * @param conversationId the conversation id
     * @return the onClickListener
     */
    public abstract OnActionClickListener getOnClickListener(final Context context, final String conversationId);

    /**
     *
     * @return the name of the action
     */
    public String getName() {
        return mName;
    }
}
