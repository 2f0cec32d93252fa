/*
 * Sends preference edits to a content provider through a ContentResolver, building each URI from a
 * key and a type with the injected generator. Writes go as one insert of ContentValues under the
 * fixed COMMON_KEY/COMMON_TYPE URI, while deletes target a single key or a clear-all URI.
 */
package com.evdedex.messaging.wm.impl

import android.content.ContentResolver
import android.content.ContentValues
import android.net.Uri

import com.evdedex.messaging.wm.core.MultiProcessEditorHelper

internal class MultiProcessEditorHelperImpl(
    private val contentResolver: ContentResolver,
    private val uriGenerator: (key: String, type: String) -> Uri,
) : MultiProcessEditorHelper {

    override fun commit(contentValues: ContentValues): Boolean {
        // Success means only that the provider returned a non-null URI.
        val result = contentResolver.insert(uriGenerator(COMMON_KEY, COMMON_TYPE), contentValues)
        return result != null
    }

    override fun apply(contentValues: ContentValues) {
        contentResolver.insert(uriGenerator(COMMON_KEY, COMMON_TYPE), contentValues)
    }

    override fun remove(key: String) {
        contentResolver.delete(uriGenerator(key, COMMON_TYPE), null, null)
    }

    override fun clear() {
        // COMMON_KEY in the type segment gives key/key, which differs from remove(COMMON_KEY),
        // whose URI is key/type.
        contentResolver.delete(uriGenerator(COMMON_KEY, COMMON_KEY), null, null)
    }
}
