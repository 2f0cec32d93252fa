/*
 * Another message-only HybridSDKException subtype that adds no fields or behaviour.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

class SDKNotLaunchedException(message: String) : HybridSDKException(message)
