/*
 * Holds the string constants used as JSON keys and type values when parsing structured content.
 * Some are values matched against the type key, such as vertical or link, and others are field
 * names read from an object, such as elements, name or metadata.
 */
package com.evdedex.messaging.structuredcontent.parsers;

/**
 * Types of elements
 */
public class ElementType {

    /**
     * Both map to LayoutElement in ElementParser, and isStructuredContentEmpty inspects only these
     * two.
     */
    public static final String VERTICAL = "vertical";
    public static final String HORIZONTAL = "horizontal";
    public static final String TEXT = "text";
    public static final String BUTTON = "button";
    public static final String IMAGE = "image";
    public static final String MAP = "map";
    public static final String CAROUSEL = "carousel";
    /**
     * The value is plural, so an object whose type is quickReplies selects QuickRepliesElement.
     */
    public static final String QUICK_REPLY = "quickReplies";
    public static final String TYPE = "type";
    public static final String ELEMENTS = "elements";
    public static final String TITLE = "title";
    public static final String TOOLTIP = "tooltip";
    public static final String RTL = "rtl";
    public static final String LO = "lo";
    public static final String LA = "la";
    /**
     * BaseAction reads this key with optString, so a missing name does not make action parsing
     * fail.
     */
    public static final String NAME = "name";
    public static final String STYLE = "style";
    public static final String ACTIONS = "actions";

    //Actions
    public static final String LINK = "link";
    /**
     * LINK, NAVIGATE and PUBLISH_TEXT are the only types ActionParser accepts; any other type
     * returns null for the whole list.
     */
    public static final String NAVIGATE = "navigate";
    public static final String PUBLISH_TEXT = "publishText";
    public static final String CLICK = "click";
    public static final String URI = "uri";
    public static final String URL = "url";

    public static final String BACKGROUND_COLOR = "background-color";
    public static final String BORDER_COLOR = "border-color";
    public static final String BORDER_RADIUS = "border-radius";

    //Other PARAMS
    public static final String CAPTION = "caption";
    public static final String METADATA = "metadata";
    public static final String SIZE = "size";
    public static final String COLOR = "color";
    public static final String LAYOUT = "layout";
    public static final String ID = "id";
    public static final String PADDING = "padding";
    public static final String REPLIES = "replies";
    public static final String ITEMS_PER_ROW = "itemsPerRow";

    //Style
    public static final String BOLD = "bold";
    public static final String ITALIC = "italic";

    public static final String WEBVIEW= "webview";

    public static final String ANDROID = "android";

}
