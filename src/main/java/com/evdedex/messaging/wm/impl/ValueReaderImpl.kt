/*
 * Reads single preference values from a content provider. The runtime type of the default value
 * picks the URI's type segment, and the same type picks how the returned cursor is converted back.
 * Any read that yields null ends in the default value.
 */
package com.evdedex.messaging.wm.impl

import android.content.ContentResolver
import android.net.Uri

import com.evdedex.messaging.utils.readBoolean
import com.evdedex.messaging.utils.readFloat
import com.evdedex.messaging.utils.readInt
import com.evdedex.messaging.utils.readLong
import com.evdedex.messaging.utils.readString
import com.evdedex.messaging.wm.core.ValueReader
import com.evdedex.messaging.wm.core.exceptions.throwTypeErrorOf

import org.json.JSONArray

internal class ValueReaderImpl(
    private val contentResolver: ContentResolver,
    private val uriGenerator: (key: String, type: String) -> Uri,
) : ValueReader {

    @Suppress("UNCHECKED_CAST")
    override fun <T> readValue(key: String, defValue: T): T {
        // A null default has no type to map to, so the generic COMMON_TYPE segment is used and
        // the default itself is returned.
        val internalType = defValue?.receiveInternalType() ?: COMMON_TYPE
        val cursor = contentResolver.query(uriGenerator(key, internalType), null, null, null, null)
        // A null cursor skips reading, and the method then returns defValue. The cursor is closed
        // on every branch.
        return cursor?.use {
            // The read helpers get fixed fallbacks such as false, 0 and "", not defValue.
            when (defValue) {
                null -> null
                is Boolean -> it.readBoolean(defaultValue = false)
                is Int -> it.readInt(defaultValue = 0)
                is Long -> it.readLong(defaultValue = 0L)
                is Float -> it.readFloat(defaultValue = 0f)
                is String -> it.readString(defaultValue = "")
                is Set<*> -> {
                    // Sets come back as a JSON array string. Unparsable text becomes an empty
                    // array, and each element is stringified, so a stored [1,"a"] reads as
                    // {"1","a"}.
                    val data = runCatching { JSONArray(it.readString(defaultValue = "[]")) }
                        .getOrDefault(JSONArray())
                    (0 until data.length())
                        .map { index -> data[index] }
                        .map { item -> item.toString() }
                        .toSet()
                }
                else -> throwTypeErrorOf(defValue)
            }
        } as? T ?: defValue
    }

    override fun getAllValues(): MutableMap<String, *> {
        return mutableMapOf<String, Any?>()
    }

    override fun containsValue(key: String): Boolean {
        // The key exists only when the cursor has at least one row, and a null cursor counts as
        // absent. The type segment is COMMON_TYPE whatever type is stored.
        return contentResolver.query(uriGenerator(key, COMMON_TYPE), null, null, null, null)
            ?.use { it.moveToFirst() && it.count > 0 } ?: false
    }
}
