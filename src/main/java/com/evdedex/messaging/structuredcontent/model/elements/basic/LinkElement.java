/*
 * Models a link element with a mandatory URL and an optional title. The tooltip and style come
 * from SimpleElement. accept dispatches to the visitor's link overload, and toString prints both
 * fields.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A link: {"type":"link","url":...,"title":...}; "url" is mandatory. ElementParser does not build
 * it.
 */
public class LinkElement extends SimpleElement {

    private final String mUrl;
    private final String mTitle;

    public LinkElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // A missing "url" throws JSONException from getString and stops construction.
        mUrl = jsonObject.getString(ElementType.URL);
        // A missing title stays null rather than empty, so callers must allow null from getTitle.
        mTitle = jsonObject.optString(ElementType.TITLE, null);
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        // Passing this lets the visitor choose its LinkElement overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(url: " + mUrl + ", title: " + mTitle + ")";
    }
}
