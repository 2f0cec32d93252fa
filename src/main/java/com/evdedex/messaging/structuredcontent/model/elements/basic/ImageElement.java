/*
 * Models an image in structured content: a mandatory URL, an optional caption and the actions
 * ActionableElement parses from the same JSON. accept dispatches to the visitor's image overload,
 * and toString prints all three.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image: {"type":"image","url":...,"caption":...,"click":{...}}; "url" is mandatory.
 */
public class ImageElement extends ActionableElement {

    private final String mUrl;
    private final String mCaption;

    public ImageElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getString throws JSONException when "url" is missing, so no image is built without one.
        mUrl = jsonObject.getString(ElementType.URL);
        // The null fallback keeps a missing caption null instead of an empty string, which matches
        // what getCaption documents.
        mCaption = jsonObject.optString(ElementType.CAPTION, null);
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @return the caption, or null when the image has none
     */
    public String getCaption() {
        return mCaption;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        // Passing this lets the visitor choose its ImageElement overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(url: " + mUrl + ", caption: " + mCaption + ", actions: " + mActionList + ")";
    }
}
