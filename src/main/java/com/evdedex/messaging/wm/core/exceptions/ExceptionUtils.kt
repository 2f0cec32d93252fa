/*
 * Helpers that throw UnsupportedTypeException, either naming the value's runtime class or carrying
 * a given message.
 */
package com.evdedex.messaging.wm.core.exceptions

fun throwTypeErrorOf(any: Any?): Nothing {
    // A null value gives the message "Type of null is not supported".
    throw UnsupportedTypeException("Type of ${any?.javaClass} is not supported")
}

fun throwTypeError(message: String): Nothing {
    throw UnsupportedTypeException(message)
}
