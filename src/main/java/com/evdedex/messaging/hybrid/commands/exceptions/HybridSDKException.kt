/*
 * Open base of every typed error; @JvmOverloads gives Java the shorter constructors.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

open class HybridSDKException @JvmOverloads constructor(
    message: String? = null,
    cause: Throwable? = null
) : Exception(message, cause)
