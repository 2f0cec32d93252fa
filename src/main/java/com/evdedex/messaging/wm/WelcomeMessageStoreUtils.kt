/*
 * Builds a SharedPreferences whose reads and writes go through a content resolver, and converts
 * lists of MessageOption to and from a JSON array. The editor helper and the value reader share
 * one resolver and one key-and-type URI function, so writes and reads address a value by the same
 * URI. Each option becomes one JSON object under four fixed keys, and toMessageOptions reads the
 * objects back in index order.
 */
package com.evdedex.messaging.wm

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.evdedex.infra.model.MessageOption
import com.evdedex.infra.model.deserializeStyleFromJson
import com.evdedex.infra.model.serializeToJson
import com.evdedex.messaging.wm.core.MultiProcessEditorHelper
import com.evdedex.messaging.wm.core.MultiProcessStore
import com.evdedex.messaging.wm.impl.MultiProcessEditorHelperImpl
import com.evdedex.messaging.wm.impl.ValueReaderImpl
import com.evdedex.messaging.wm.impl.contentUriOf

import org.json.JSONArray
import org.json.JSONObject

/**
 * Preferences backed by a content provider, so values are shared between processes.
 */
fun Context.getWelcomeMessagePreferences(): SharedPreferences {
    val uriGenerator: (String, String) -> Uri = { key, type -> contentUriOf(key, type) }
    val helper: MultiProcessEditorHelper = MultiProcessEditorHelperImpl(contentResolver, uriGenerator)
    return MultiProcessStore(helper, ValueReaderImpl(contentResolver, uriGenerator))
}

private fun MessageOption.toJson(): JSONObject = JSONObject().apply {
    put(KEY_DISPLAY_TEXT, displayText)
    put(KEY_VALUE, value)
    // A null style stays null here; JSONObject.put with a null value removes the key, so
    // optionFromJson later finds no style object and yields a null style.
    put(KEY_STYLE, style?.serializeToJson())
    put(KEY_METADATA, metadata)
}

private fun JSONObject.optionFromJson(): MessageOption {
    val displayText = optString(KEY_DISPLAY_TEXT)
    val value = optString(KEY_VALUE)
    // Missing or non-array metadata falls back to an empty array, so a rebuilt option never
    // carries null metadata.
    val metaDataJson = optJSONArray(KEY_METADATA) ?: JSONArray()
    val styleJson = optJSONObject(KEY_STYLE)
    val style = styleJson?.deserializeStyleFromJson()

    return MessageOption(
        displayText,
        value,
        metaDataJson,
        style
    )
}

fun List<MessageOption>.serialize(): JSONArray {
    return map { option -> option.toJson() }
        .fold(JSONArray()) { acc, json -> acc.put(json) }
}

fun JSONArray.toMessageOptions(): List<MessageOption> {
    return (0 until length())
        .asSequence()
        .map { getJSONObject(it) }
        .map { it.optionFromJson() }
        .toList()
}

private const val KEY_DISPLAY_TEXT = "action.text"
private const val KEY_VALUE = "action.value"
private const val KEY_METADATA = "action.metadata"
private const val KEY_STYLE = "action.style"
