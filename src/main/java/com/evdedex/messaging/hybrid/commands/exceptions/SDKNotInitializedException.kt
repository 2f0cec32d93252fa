/*
 * Message-only HybridSDKException subtype with no cause, told apart by type.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

class SDKNotInitializedException(message: String) : HybridSDKException(message)
