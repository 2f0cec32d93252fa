/*
 * Reads one value from a cursor's first row and closes the cursor, returning the caller's default
 * when there is no row or the read gives null.
 */
package com.evdedex.messaging.utils

import android.database.Cursor

/**
 * use closes the cursor even if valueProvider throws; an empty cursor yields null.
 */
internal inline fun <T> Cursor.readValue(valueProvider: (Cursor) -> T?) = use {
    if (it.moveToFirst()) valueProvider(it) else null
}

/**
 * Any positive stored int reads as true; zero or negative reads as false.
 */
internal fun Cursor.readBoolean(index: Int = 0, defaultValue: Boolean) = readValue { it.getInt(index) > 0 } ?: defaultValue
internal fun Cursor.readFloat(index: Int = 0, defaultValue: Float) = readValue { it.getFloat(index) } ?: defaultValue
internal fun Cursor.readInt(index: Int = 0, defaultValue: Int) = readValue { it.getInt(index) } ?: defaultValue
internal fun Cursor.readLong(index: Int = 0, defaultValue: Long) = readValue { it.getLong(index) } ?: defaultValue
internal fun Cursor.readString(index: Int = 0, defaultValue: String) = readValue { it.getString(index) } ?: defaultValue

/**
 * A null cursor and a null block result both give defaultValue; unlike readValue, this does not
 * close the cursor.
 */
internal inline fun <T> Cursor?.getOrDefault(defaultValue: T, block: (Cursor) -> T): T {
    return this?.let { block(this) } ?: defaultValue
}
