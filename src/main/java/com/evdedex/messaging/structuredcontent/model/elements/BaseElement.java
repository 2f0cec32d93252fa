/*
 * Base for structured content elements, holding a type that is either given directly or read from
 * the JSON "type" key.
 */
package com.evdedex.messaging.structuredcontent.model.elements;

import com.evdedex.messaging.structuredcontent.visitor.Visitable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base element that is inherited by every structured content element.
 */
public abstract class BaseElement implements Visitable {

    protected String mType;

    public BaseElement(String type) {
        mType = type;
    }

    public BaseElement(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException if "type" is missing, so every element built from JSON
        // has a type.
        mType = jsonObject.getString("type");
    }

    @Override
    public abstract String toString();

    public String getType() {
        return mType;
    }
}
