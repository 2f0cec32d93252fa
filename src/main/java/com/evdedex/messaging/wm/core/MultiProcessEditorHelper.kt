/*
 * Carries an editor's batched values to storage and performs single-key removal and full clearing.
 */
package com.evdedex.messaging.wm.core

import android.content.ContentValues

interface MultiProcessEditorHelper {
    fun commit(contentValues: ContentValues): Boolean
    fun apply(contentValues: ContentValues)
    fun remove(key: String)
    fun clear()
}
