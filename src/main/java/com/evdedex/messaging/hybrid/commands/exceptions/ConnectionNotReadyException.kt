/*
 * Message-only HybridSDKException subtype that callers can tell apart by type.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

class ConnectionNotReadyException(message: String) : HybridSDKException(message)
