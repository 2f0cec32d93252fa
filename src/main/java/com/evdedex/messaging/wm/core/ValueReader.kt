package com.evdedex.messaging.wm.core

/**
 * def is returned when the key is absent; T must match the type the value was written with.
 */
interface ValueReader {
    fun <T> readValue(key: String, def: T): T
    fun getAllValues(): MutableMap<String, *>
    fun containsValue(key: String): Boolean
}
