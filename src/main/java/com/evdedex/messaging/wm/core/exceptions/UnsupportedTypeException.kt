/*
 * An exception whose message is exactly the string it was built with.
 */
package com.evdedex.messaging.wm.core.exceptions

class UnsupportedTypeException(private val errorMessage: String?) : Exception() {
    override val message: String?
        get() = errorMessage
}
