/*
 * Copies loosely typed values into a SharedPreferences editor, picking the typed put call from
 * each value's runtime type; the caller must still apply or commit.
 */
package com.evdedex.messaging.utils

import android.content.ContentValues
import android.content.SharedPreferences

/**
 * Null removes the key, set elements are stored through toString, and any other type, such as
 * Double, throws UnsupportedOperationException.
 */
internal fun SharedPreferences.Editor.write(key: String, value: Any?): SharedPreferences.Editor {
    when (value) {
        null -> remove(key)
        is Boolean -> putBoolean(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is String -> putString(key, value)
        is Set<*> -> putStringSet(key, value.map { it.toString() }.toSet())
        else -> throw UnsupportedOperationException()
    }
    return this
}

internal fun SharedPreferences.Editor.write(contentValues: ContentValues): SharedPreferences.Editor {
    // Each entry goes through the single-value write, so a null entry removes its key.
    for ((key, value) in contentValues.valueSet()) {
        write(key, value)
    }
    return this
}
