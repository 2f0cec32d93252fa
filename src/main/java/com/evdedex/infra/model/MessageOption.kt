package com.evdedex.infra.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * A quick-reply option of the welcome message: the text shown, the value sent when it is chosen,
 * its metadata, and its look.
 */
class MessageOption(
    val displayText: String,
    val value: String,
    val metadata: JSONArray,
    val style: MessageOptionStyle?
)

/**
 * The look of an option's button; each attribute is optional.
 */
data class MessageOptionStyle(
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val size: String? = null,
    val color: String? = null,
    val backgroundColor: String? = null,
    val borderColor: String? = null,
    val borderRadius: Int? = null
)

/**
 * Uses the style keys of the structured-content payload; a missing attribute is left out.
 */
fun MessageOptionStyle.serializeToJson(): JSONObject = JSONObject().apply {
    /**
     * A null attribute is not written, because org.json's put with a null value removes the key.
     */
    put(STYLE_BOLD, bold)
    put(STYLE_ITALIC, italic)
    put(STYLE_SIZE, size)
    put(STYLE_COLOR, color)
    put(STYLE_BACKGROUND_COLOR, backgroundColor)
    put(STYLE_BORDER_COLOR, borderColor)
    put(STYLE_BORDER_RADIUS, borderRadius)
}

/**
 * Reads the keys serializeToJson writes. A missing key gives null. A present key goes through
 * opt*, so an unreadable bool or int becomes false or 0 rather than null.
 */
fun JSONObject.deserializeStyleFromJson(): MessageOptionStyle = MessageOptionStyle(
    bold = if (has(STYLE_BOLD)) optBoolean(STYLE_BOLD) else null,
    italic = if (has(STYLE_ITALIC)) optBoolean(STYLE_ITALIC) else null,
    size = if (has(STYLE_SIZE)) optString(STYLE_SIZE) else null,
    color = if (has(STYLE_COLOR)) optString(STYLE_COLOR) else null,
    backgroundColor = if (has(STYLE_BACKGROUND_COLOR)) optString(STYLE_BACKGROUND_COLOR) else null,
    borderColor = if (has(STYLE_BORDER_COLOR)) optString(STYLE_BORDER_COLOR) else null,
    borderRadius = if (has(STYLE_BORDER_RADIUS)) optInt(STYLE_BORDER_RADIUS) else null
)

private const val STYLE_BOLD = "bold"
private const val STYLE_ITALIC = "italic"
private const val STYLE_SIZE = "size"
private const val STYLE_COLOR = "color"
/**
 * The keys are hyphenated and do not follow the Kotlin property names.
 */
private const val STYLE_BACKGROUND_COLOR = "background-color"
private const val STYLE_BORDER_COLOR = "border-color"
private const val STYLE_BORDER_RADIUS = "border-radius"
