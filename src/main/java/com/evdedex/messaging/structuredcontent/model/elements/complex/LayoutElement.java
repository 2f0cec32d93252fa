package com.evdedex.messaging.structuredcontent.model.elements.complex;

import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementParser;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A vertical or horizontal layout: {"type":"vertical","elements":[...]}; "elements" is mandatory.
 * A child that does not parse (unknown type, missing mandatory key) is dropped.
 */
public class LayoutElement extends SimpleElement {

    /**
     * Holds only the children that parsed, in array order; may be empty.
     */
    private final List<SimpleElement> mElements;

    public LayoutElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        mElements = parseElements(jsonObject.getJSONArray(ElementType.ELEMENTS));
    }

    /**
     * Parses each entry with ElementParser and keeps those that parse, in order.
     */
    static List<SimpleElement> parseElements(JSONArray array) throws JSONException {
        List<SimpleElement> elements = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            SimpleElement element = ElementParser.parse(array.getJSONObject(i));
            if (element != null) {
                elements.add(element);
            }
        }
        return elements;
    }

    public boolean isVertical() {
        // Any type other than ElementType.VERTICAL counts as horizontal.
        return ElementType.VERTICAL.equals(mType);
    }

    public List<SimpleElement> getElements() {
        return mElements;
    }

    /**
     * Visits the layout only; the visitor visits the children it lays out.
     */
    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + mType + ": " + mElements + ")";
    }
}
