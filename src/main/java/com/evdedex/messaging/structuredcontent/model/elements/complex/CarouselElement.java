package com.evdedex.messaging.structuredcontent.model.elements.complex;

import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A carousel of cards: {"type":"carousel","padding":10,"elements":[...]}; "elements" is
 * mandatory. A card that does not parse is dropped.
 */
public class CarouselElement extends SimpleElement {

    private final int mPadding;
    private final List<SimpleElement> mElements;

    public CarouselElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // A missing or non-numeric padding gives 0.
        mPadding = jsonObject.optInt(ElementType.PADDING);
        // Throws when "elements" is missing or not an array, or when an entry is not an object;
        // only entries that ElementParser rejects are dropped.
        mElements = LayoutElement.parseElements(jsonObject.getJSONArray(ElementType.ELEMENTS));
    }

    public int getPadding() {
        return mPadding;
    }

    public List<SimpleElement> getElements() {
        return mElements;
    }

    /**
     * Visits the carousel only; the visitor visits the cards it shows.
     */
    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(padding: " + mPadding + ", " + mElements + ")";
    }
}
