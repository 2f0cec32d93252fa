/*
 * Models an embedded web page element that holds only a mandatory URL beside SimpleElement's
 * tooltip and style. accept dispatches to the visitor's web view overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web page shown inside the message: {"type":"webview","url":...}; "url" is mandatory.
 * ElementParser does not build it.
 */
public class WebViewElement extends SimpleElement {

    private final String mUrl;

    public WebViewElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getString throws JSONException when "url" is missing, so construction fails without it.
        mUrl = jsonObject.getString(ElementType.URL);
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        // Passing this lets the visitor choose its WebViewElement overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(url: " + mUrl + ")";
    }
}
