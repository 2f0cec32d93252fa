/*
 * Maps one JSON object to a SimpleElement subclass by its type field, and separately reports
 * whether a layout object has an empty elements array. Checking each element's own fields is left
 * to the subclass constructors; any JSONException they or the type lookup throw becomes a null
 * result with a warning. Unknown types also yield null, so callers must handle null for both
 * malformed and unsupported input.
 */
package com.evdedex.messaging.structuredcontent.parsers;

import com.evdedex.infra.log.LPMobileLog;
import com.evdedex.messaging.structuredcontent.model.elements.SimpleElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ButtonElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.ImageElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.MapElement;
import com.evdedex.messaging.structuredcontent.model.elements.basic.TextElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.CarouselElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.LayoutElement;
import com.evdedex.messaging.structuredcontent.model.elements.complex.QuickRepliesElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON into SimpleElement
 */
public class ElementParser {

    public static final String TAG = ElementParser.class.getSimpleName();

    /**
     * Parse JSON object into SimpleElement object
     * @param elementObject input JSON object
     * @return SimpleElement object
     */
    public static SimpleElement parse(final JSONObject elementObject) {

        try {
            SimpleElement elementToAdd;
            //if mandatory params are missing the Subclass Parser drops the element
            String elementType = elementObject.getString(ElementType.TYPE);
            // Vertical and horizontal both build a LayoutElement; the direction stays in the JSON
            // object the constructor receives.
            switch (elementType) {
                case ElementType.VERTICAL:
                case ElementType.HORIZONTAL:
                    elementToAdd = new LayoutElement(elementObject);
                    break;

                case ElementType.TEXT:
                    elementToAdd = new TextElement(elementObject);
                    break;

                case ElementType.BUTTON:
                    elementToAdd = new ButtonElement(elementObject);
                    break;

                case ElementType.IMAGE:
                    elementToAdd = new ImageElement(elementObject);
                    break;

                case ElementType.MAP:
                    elementToAdd = new MapElement(elementObject);
                    break;

                case ElementType.CAROUSEL:
                    elementToAdd = new CarouselElement(elementObject);
                    break;

                case ElementType.QUICK_REPLY:
                    elementToAdd = new QuickRepliesElement(elementObject);
                    break;

                default: {
                    // Unsupported types return null without logging, unlike the JSON failure path
                    // below.
                    return null;
                }
            }
            return elementToAdd;

        } catch (JSONException e) {
            // The whole input object is appended to the warning, so the log line grows with the
            // element's size.
            LPMobileLog.w(TAG, "parse: Error parsing json. Either missing mandatory element or incorrect json. jsonObject: " + elementObject);
            return null;
        }
    }

    /**
     * Checks whether the JSON object is a layout element without any elements
     * @param elementObject input JSON object
     * @return true if the layout has no elements
     */
    public static boolean isStructuredContentEmpty(final JSONObject elementObject) {

        try {
            String elementType = elementObject.getString(ElementType.TYPE);
            // Only layout types can count as empty; any other type falls through to false.
            switch (elementType) {
                case ElementType.VERTICAL:
                case ElementType.HORIZONTAL:
                    // If elements is missing or not an array, getJSONArray throws and the catch
                    // returns false, so a malformed layout is reported as non-empty: {type:
                    // vertical, elements: []} gives true, while {type: vertical} gives false.
                    JSONArray layoutArray = elementObject.getJSONArray(ElementType.ELEMENTS);
                    return layoutArray.length() == 0;
            }
            return false;

        } catch (JSONException e) {
            LPMobileLog.w(TAG, "parse: Error parsing json. Either missing mandatory element or incorrect json. jsonObject: " + elementObject);
            return false;
        }
    }

}
