package com.evdedex.messaging.wm.core

/**
 * defValue is returned when the key is absent; T must match the type the value was written with.
 */
interface ValueReader {
    fun <T> readValue(key: String, defValue: T): T
    fun getAllValues(): MutableMap<String, *>
    fun containsValue(key: String): Boolean
}
