/*
 * Implements SharedPreferences by passing every read to a ValueReader and every write to a new
 * MultiProcessEditor that shares one editor helper. Typed getters pass the default straight
 * through, so the reader must return a value of the caller's expected type.
 */
package com.evdedex.messaging.wm.core

import android.content.ContentValues
import android.content.SharedPreferences

class MultiProcessStore(
    private val editorHelper: MultiProcessEditorHelper,
    private val valueReader: ValueReader
) : SharedPreferences {

    override fun getAll(): MutableMap<String, *> = valueReader.getAllValues()

    override fun getString(key: String, defValue: String?): String? = valueReader.readValue(key, defValue)

    /**
     * Editors store sets as JSON array text, so this read relies on the reader turning that text
     * back into a set.
     */
    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? = valueReader.readValue(key, defValues)

    override fun getInt(key: String, defValue: Int): Int = valueReader.readValue(key, defValue)

    override fun getLong(key: String, defValue: Long): Long = valueReader.readValue(key, defValue)

    override fun getFloat(key: String, defValue: Float): Float = valueReader.readValue(key, defValue)

    override fun getBoolean(key: String, defValue: Boolean): Boolean = valueReader.readValue(key, defValue)

    override fun contains(key: String): Boolean = valueReader.containsValue(key)

    /**
     * Each call gets its own empty ContentValues, so pending puts from separate editors never mix.
     */
    override fun edit(): SharedPreferences.Editor = MultiProcessEditor(
        ContentValues(),
        editorHelper
    )

    /**
     * Registration does nothing, so listeners are never told of changes made in this process or
     * any other.
     */
    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = Unit

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) = Unit
}
