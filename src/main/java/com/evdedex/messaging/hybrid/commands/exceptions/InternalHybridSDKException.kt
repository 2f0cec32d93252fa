package com.evdedex.messaging.hybrid.commands.exceptions

/**
 * Just to differentiate Messaging exceptions from typed HybridSDK ones
 */
internal class InternalHybridSDKException(message: String?, cause: Throwable?) :
    HybridSDKException(message, cause)
