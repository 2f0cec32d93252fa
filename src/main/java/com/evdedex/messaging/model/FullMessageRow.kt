package com.evdedex.messaging.model

/**
 * A message row with what belongs to it: the sender's profile, when known, and the file of a file
 * message.
 */
class FullMessageRow(
    val messagingChatMessage: MessagingChatMessage,
    val agentAvatar: String?,
    val fileMessage: FileMessage?
)
