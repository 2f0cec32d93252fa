/*
 * Models a map point in structured content: mandatory latitude and longitude plus the actions
 * ActionableElement parses from the same JSON. accept dispatches to the visitor's map overload,
 * and toString prints the coordinates with the action list.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map location: {"type":"map","la":...,"lo":...,"click":{...}}; "la" and "lo" are mandatory.
 */
public class MapElement extends ActionableElement {

    private final double mLatitude;
    private final double mLongitude;

    public MapElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // getDouble throws JSONException when "la" or "lo" is missing, so an element is only built
        // with both coordinates.
        mLatitude = jsonObject.getDouble(ElementType.LA);
        mLongitude = jsonObject.getDouble(ElementType.LO);
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        // Passing this lets the visitor choose its MapElement overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(la: " + mLatitude + ", lo: " + mLongitude + ", actions: " + mActionList + ")";
    }
}
