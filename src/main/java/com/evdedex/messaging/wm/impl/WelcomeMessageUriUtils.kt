package com.evdedex.messaging.wm.impl

import android.content.ContentResolver
import android.content.Context
import android.content.SharedPreferences
import android.content.UriMatcher
import android.database.MatrixCursor
import android.net.Uri

import com.evdedex.messaging.wm.core.exceptions.throwTypeError
import com.evdedex.messaging.wm.core.exceptions.throwTypeErrorOf

private fun getWelcomeMessageProviderAuthority(context: Context): String {
    return "$AUTHORITY_PREFIX${context.packageName}"
}

internal val Context.welcomeMessageMimeType: String
    get() = "${ContentResolver.CURSOR_ITEM_BASE_TYPE}/vnd.${getWelcomeMessageProviderAuthority(this)}.item"

private fun createWelcomeMessageProviderUri(context: Context): Uri {
    return Uri.parse("content://${getWelcomeMessageProviderAuthority(context)}")
}

internal val Context.welcomeMessageUriMatcher: UriMatcher
    get() = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI(getWelcomeMessageProviderAuthority(this@welcomeMessageUriMatcher), "*/*", MATCH_DATA)
    }

internal fun Context.contentUriOf(key: String, type: String): Uri {
    return createWelcomeMessageProviderUri(this).buildUpon()
        .appendPath(key)
        .appendPath(type)
        .build()
}

internal inline fun <T> Uri.onMatched(matcher: UriMatcher, block: (Uri) -> T?): T? {
    // The let { this } step only turns a successful match into the Uri. The block may itself
    // return null.
    return matcher.takeIf { it.match(this) == MATCH_DATA }?.let { this }?.let(block)
}

internal inline fun <T> Uri.onPathMatched(matcher: UriMatcher, block: (String, String) -> T?): T? {
    return matcher.takeIf { it.match(this) == MATCH_DATA }?.let { this }?.pathSegments?.let {
        // The matcher guarantees two segments, so first and last are the key and the type.
        val key = it.first()
        val type = it.last()
        block(key, type)
    }
}

internal fun SharedPreferences.getValueAsCursor(key: String, type: String): MatrixCursor {
    // The single column is named after the key and holds one row.
    return MatrixCursor(arrayOf(key)).apply {
        newRow().add(
            key,
            when (type) {
                // Missing entries read as "" for strings and as -1 or -1f for numeric types, not
                // as the caller's default.
                STRING_TYPE -> getString(key, "").orEmpty()
                LONG_TYPE -> getLong(key, -1L)
                // The whole map from all is added as one cell value.
                COMMON_TYPE -> all
                // Stored as 1 or 0: the reader takes any positive integer as true.
                BOOLEAN_TYPE -> if (getBoolean(key, false)) 1 else 0
                FLOAT_TYPE -> getFloat(key, -1f)
                INT_TYPE -> getInt(key, -1)
                else -> throwTypeError("Unsupported type: $type")
            }
        )
    }
}

/**
 * Sets are stored as JSON array strings, so they read as strings. Other types are rejected here
 * with UnsupportedTypeException.
 */
internal fun <T> T.receiveInternalType(): String = when (this) {
    is String, is Set<*> -> STRING_TYPE
    is Int -> INT_TYPE
    is Long -> LONG_TYPE
    is Boolean -> BOOLEAN_TYPE
    is Float -> FLOAT_TYPE
    else -> throwTypeErrorOf(this)
}

/**
 * Equals 65536, distinct from UriMatcher.NO_MATCH.
 */
internal const val MATCH_DATA = 1 shl 16

private const val INT_TYPE = "integer"

private const val LONG_TYPE = "long"

private const val FLOAT_TYPE = "float"

private const val BOOLEAN_TYPE = "boolean"

private const val STRING_TYPE = "string"

internal const val AUTHORITY_PREFIX = "com.evdedex.wm."

/**
 * This is the type segment used for null defaults and for containsValue. In getValueAsCursor it
 * returns all stored values.
 */
internal const val COMMON_TYPE = "type"

internal const val COMMON_KEY = "key"
