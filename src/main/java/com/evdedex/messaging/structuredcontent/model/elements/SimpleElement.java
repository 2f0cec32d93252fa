package com.evdedex.messaging.structuredcontent.model.elements;

import com.evdedex.messaging.structuredcontent.parsers.ElementType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An element that can be rendered: its optional tooltip and style
 * ({"bold":true,"italic":false,"color":"#000","background-color":...,"border-color":...,
 * "border-radius":8,"size":"large"}).
 */
public abstract class SimpleElement extends BaseElement {

    protected String mTooltip;
    protected Style mStyle;

    public SimpleElement(String type) {
        super(type);
    }

    public SimpleElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // The null fallback makes a missing tooltip null instead of the empty string optString
        // gives by default.
        mTooltip = jsonObject.optString(ElementType.TOOLTIP, null);
        JSONObject style = jsonObject.optJSONObject(ElementType.STYLE);
        if (style != null) {
            // Only an object builds a Style; a "style" of any other kind leaves mStyle null.
            mStyle = new Style(style);
        }
    }

    /**
     * @return the accessibility text, or null when the element has none
     */
    public String getTooltip() {
        return mTooltip;
    }

    /**
     * @return the style, or null when the element has none
     */
    public Style getStyle() {
        return mStyle;
    }

    /**
     * Style values as given; a missing one is false, null or -1.
     */
    public static class Style {
        public final boolean bold;
        public final boolean italic;
        public final String color;
        public final String backgroundColor;
        public final String borderColor;
        public final int borderRadius;
        public final String size;

        public Style(JSONObject style) {
            // optBoolean also accepts the strings "true" and "false"; any other value reads as
            // false.
            bold = style.optBoolean(ElementType.BOLD);
            italic = style.optBoolean(ElementType.ITALIC);
            color = style.optString(ElementType.COLOR, null);
            backgroundColor = style.optString(ElementType.BACKGROUND_COLOR, null);
            borderColor = style.optString(ElementType.BORDER_COLOR, null);
            // -1 marks a missing radius so that 0 stays a real value; a decimal is truncated, e.g.
            // 8.7 becomes 8.
            borderRadius = style.optInt(ElementType.BORDER_RADIUS, -1);
            size = style.optString(ElementType.SIZE, null);
        }
    }
}
