/*
 * Models a button in structured content, with a mandatory title on top of the actions
 * ActionableElement parses from the same JSON. Visitors reach it through accept, and toString
 * prints the title with the inherited action list.
 */
package com.evdedex.messaging.structuredcontent.model.elements.basic;

import com.evdedex.messaging.structuredcontent.model.elements.ActionableElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button: {"type":"button","title":...,"click":{"actions":[...]}}; "title" is mandatory.
 */
public class ButtonElement extends ActionableElement {

    private final String mTitle;

    public ButtonElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // The superclass constructor runs first. A missing "title" then throws JSONException, so
        // no button is built without one.
        mTitle = jsonObject.getString(ElementType.TITLE);
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public void accept(ElementVisitor visitor) {
        // Passing this lets the visitor choose its ButtonElement overload.
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(title: " + mTitle + ", actions: " + mActionList + ")";
    }
}
