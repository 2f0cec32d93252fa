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

import org.json.JSONException;
import org.json.JSONObject;

public class ElementParser {

	public static final String TAG = ElementParser.class.getSimpleName();

	/**
	 * Returns null when "type" is missing, unknown, or when an element constructor throws
	 * JSONException. A null jsonObject is not checked and throws NullPointerException at getString
	 * rather than returning null.
	 */
	public static SimpleElement parse(JSONObject jsonObject) {
		try {
			String typeStr = jsonObject.getString("type");
			SimpleElement elementToAdd;

			switch (typeStr) {
				// basic elements
				case "text":
					elementToAdd = new TextElement(jsonObject);
					break;
				case "image":
					elementToAdd = new ImageElement(jsonObject);
					break;
				case "button":
					elementToAdd = new ButtonElement(jsonObject);
					break;
				case "map":
					elementToAdd = new MapElement(jsonObject);
					break;

				// complex elements
				case "vertical":
					elementToAdd = new LayoutElement(jsonObject);
					break;
				case "horizontal":
					elementToAdd = new LayoutElement(jsonObject);
					break;
				case "quickReplies":
					elementToAdd = new QuickRepliesElement(jsonObject);
					break;
				case "carousel":
					elementToAdd = new CarouselElement(jsonObject);
					break;

				default:
					// An unrecognised type yields null without logging, unlike a parse error, so
					// callers cannot tell the two apart.
					return null;
			}

			return elementToAdd;
		} catch (JSONException e) {
			// The whole input object is appended to the log message, so large payloads produce
			// long log lines.
			LPMobileLog.w(TAG, "parse: Error parsing json. Either missing mandatory element or incorrect json. jsonObject: " + jsonObject);
			return null;
		}
	}
}
