/*
 * Message-only HybridSDKException subtype, told apart from the others by type.
 */
package com.evdedex.messaging.hybrid.commands.exceptions

class IncorrectConversationHistoryStateException(message: String) : HybridSDKException(message)
