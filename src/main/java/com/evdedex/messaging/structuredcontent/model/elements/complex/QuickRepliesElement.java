package com.evdedex.messaging.structuredcontent.model.elements.complex;

import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.parsers.ElementType;
import com.evdedex.messaging.structuredcontent.visitor.ElementVisitor;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick replies: {"type":"quickReplies","itemsPerRow":3,"replies":[buttons]}; "replies" is
 * mandatory. A reply that does not parse is dropped.
 */
public class QuickRepliesElement extends SimpleElement {

    private final int mItemsPerRow;
    private final List<SimpleElement> mReplies;

    public QuickRepliesElement(JSONObject jsonObject) throws JSONException {
        super(jsonObject);
        // A numeric string such as "3" is accepted and a decimal is truncated; anything else gives
        // 0.
        mItemsPerRow = jsonObject.optInt(ElementType.ITEMS_PER_ROW);
        // Parsed like layout children, so any element that parses is kept, not only buttons; an
        // entry that is not an object fails the whole element.
        mReplies = LayoutElement.parseElements(jsonObject.getJSONArray(ElementType.REPLIES));
    }

    /**
     * @return the replies per row, or 0 when not given
     */
    public int getItemsPerRow() {
        return mItemsPerRow;
    }

    public List<SimpleElement> getReplies() {
        return mReplies;
    }

    /**
     * Visits the quick replies only; the visitor visits the replies it shows.
     */
    @Override
    public void accept(ElementVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(itemsPerRow: " + mItemsPerRow + ", " + mReplies + ")";
    }
}
