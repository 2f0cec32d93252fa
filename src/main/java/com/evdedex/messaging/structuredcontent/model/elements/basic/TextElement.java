/*
 * Models a text element with mandatory text and a right-to-left flag. The tooltip and style come
 * from SimpleElement. accept dispatches to the visitor's text overload.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text: {"type":"text","text":...,"rtl":false}; "text" is mandatory.
 */
public class TextElement extends SimpleElement {

    private final String mText;
    private final boolean mRtl;

    public TextElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // A missing "text" throws JSONException from getString and stops construction.
        mText = jsonObject.getString(ElementType.TEXT);
        // optBoolean without a fallback gives false when "rtl" is missing, so text is
        // left-to-right unless the flag is set.
        mRtl = jsonObject.optBoolean(ElementType.RTL);
    }

    public String getText() {
        return mText;
    }

    public boolean isRtl() {
        return mRtl;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        // Passing this lets the visitor choose its TextElement overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(text: " + mText + ", rtl: " + mRtl + ")";
    }
}
