/*
 * Collects puts into one ContentValues and hands it to the helper only on commit or apply, while
 * remove and clear go to the helper at once instead of being queued. String sets are stored as the
 * text of a JSON array, so readers must parse them back. This class never empties contentValues,
 * so reusing an editor after commit sends the earlier puts again.
 */
package com.evdedex.messaging.wm.core

import android.content.ContentValues
import android.content.SharedPreferences

import org.json.JSONArray

class MultiProcessEditor(
    private val contentValues: ContentValues,
    private val editorHelper: MultiProcessEditorHelper
) : SharedPreferences.Editor {

    override fun putString(key: String?, value: String?): SharedPreferences.Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putStringSet(key: String?, values: MutableSet<String>?): SharedPreferences.Editor {
        // A null set is written as an empty JSON array rather than removing the key.
        val jsonArray = values.orEmpty()
            .fold(JSONArray()) { array: JSONArray, value -> array.put(value) }
            .toString()
        contentValues.put(key, jsonArray)
        return this
    }

    override fun putInt(key: String?, value: Int): SharedPreferences.Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putLong(key: String?, value: Long): SharedPreferences.Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putFloat(key: String?, value: Float): SharedPreferences.Editor {
        contentValues.put(key, value)
        return this
    }

    override fun putBoolean(key: String?, value: Boolean): SharedPreferences.Editor {
        contentValues.put(key, value)
        return this
    }

    override fun remove(key: String): SharedPreferences.Editor {
        // Runs immediately through the helper, before any commit of queued puts on this editor.
        editorHelper.remove(key)
        return this
    }

    override fun clear(): SharedPreferences.Editor {
        editorHelper.clear()
        return this
    }

    override fun commit(): Boolean {
        return editorHelper.commit(contentValues)
    }

    override fun apply() {
        editorHelper.apply(contentValues)
    }
}
