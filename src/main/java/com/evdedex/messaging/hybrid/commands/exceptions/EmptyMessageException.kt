/*
 * Message-only HybridSDKException subtype, which SendMessageHybridSDKCommand reports for an empty
 * message.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

class EmptyMessageException(message: String) : HybridSDKException(message)
