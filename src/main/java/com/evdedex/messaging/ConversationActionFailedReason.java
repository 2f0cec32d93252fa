package com.evdedex.messaging;

/**
 * Returned by conversation actions such as changeChatState and resolveConversation to explain why
 * an action was not performed.
 */
public enum ConversationActionFailedReason {
    /**
     * Can't perform action without network
     */
    NO_NETWORK,
    /**
     * Can't perform action if conversation is no active/NULL
     */
    CONVERSATION_NOT_ACTIVE

}
