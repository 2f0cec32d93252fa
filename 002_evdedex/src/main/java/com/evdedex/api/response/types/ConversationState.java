package com.evdedex.api.response.types;

/**
 * The state of the conversation.
 */
public enum ConversationState {
    /**
     * Conversation ended and closed.
     */
    CLOSE,
    /**
     * Conversation is locked and the consumer cannot send a message until it is unlocked.
     */
    LOCKED,
    /**
     * Conversation is currently opened (In a  2 way communication).
     */
    OPEN,
    /**
     * Conversation is pending.
     */
    PENDING,
    /**
     * Conversation is currently in a queue waiting for an agent to join (pick up).
     */
    QUEUED
}
